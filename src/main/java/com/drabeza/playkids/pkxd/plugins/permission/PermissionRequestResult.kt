/*
 * Turns one permission result into a yes-or-no callback, but only for the request code it was
 * built with.
 */
package com.drabeza.playkids.pkxd.plugins.permission

import android.content.pm.PackageManager
import android.util.Log
import com.drabeza.playkids.pkxd.interfaces.IPermissionCallback

class PermissionRequestResult(private val callback: IPermissionCallback?, val requestedCode: Int) {

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {

        if (requestCode != requestedCode) {
            return
        }

        // Only a single granted entry counts: [GRANTED] gives true, while an empty array or
        // [GRANTED, GRANTED] gives false.
        if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback?.onPermission(true)
            Log.w("PermissionsPlugin", "Request Granted")
        } else {
            callback?.onPermission(false)
            Log.w("PermissionsPlugin", "Request Denied")
        }
    }
}
