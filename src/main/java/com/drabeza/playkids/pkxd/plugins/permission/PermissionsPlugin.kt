/*
 * Lets callers check and request Android runtime permissions and routes each dialog result back to
 * the caller's callback. requestPermission queues a PermissionRequestResult in the shared
 * permissions list before asking the system. The system's answer must then be passed to
 * onRequestPermissionsResult, which hands it to the oldest queued handler with that request code
 * and removes it. A preference flag, written when a request goes out without a rationale, feeds
 * shouldShowRationaleDialog.
 */
package com.drabeza.playkids.pkxd.plugins.permission

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.ActivityCompat
import com.drabeza.playkids.pkxd.interfaces.IPermissionCallback
import com.drabeza.playkids.pkxd.plugins.UnityPlugin
import java.util.LinkedList

object PermissionsPlugin : UnityPlugin() {

    /**
     * Used only by grantMeAllDangerousPermissions; requestPermission takes its code from the
     * caller.
     */
    private const val PERMISSIONS_REQUEST_CODE = 9613
    /**
     * A handler is appended for each request. Each incoming result goes to the oldest pending
     * handler with its request code, which is then removed.
     */
    val permissions = LinkedList<PermissionRequestResult>()

    @Suppress("unused")
    fun grantMeAllDangerousPermissions() {
        try {
            val permissions = LinkedList<String>()
            val permissionsToAsk = LinkedList<String>()

            permissions.add(Manifest.permission.READ_PHONE_STATE)
            permissions.add(Manifest.permission.GET_ACCOUNTS)

            // Granted permissions are only logged; with no activity the check fails, so the
            // permission lands in the ask list.
            for (permission in permissions) {
                if (activity?.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    val logMessage = String.format("permission granted %s", permission)
                    Log.w("PermissionsPlugin", logMessage)
                } else {
                    permissionsToAsk.add(permission)
                }
            }

            // No handler is queued here, so a result for 9613 finds no match in
            // onRequestPermissionsResult unless a pending requestPermission used 9613 as well.
            if (permissionsToAsk.isNotEmpty()) {
                this.activity?.requestPermissions(permissionsToAsk.toTypedArray(), PERMISSIONS_REQUEST_CODE)
            }

        } catch (error: Exception) {
            val logMessage = String.format("Unable to query for permission: %s", error.message)
            Log.w("PermissionsPlugin", logMessage)
        }
    }

    @Suppress("unused")
    fun checkPermission(permission: String): Boolean {
        return activity?.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    @Suppress("unused")
    fun shouldShowRationaleDialog(permission: String): Boolean {
        // The no-rationale branch of safeApiRequestPermission writes this flag as true and nothing
        // here clears it, so it stays true after the first such request.
        val isAlreadyAsked = PreferenceManager.getDefaultSharedPreferences(activity?.applicationContext)
                .getBoolean("NEED_TO_REQUEST_PERMISSION_AGAIN", false)

        // True only when the system wants a rationale and a request has already gone out through
        // that branch.
        return activity?.shouldShowRequestPermissionRationale(permission) == true && isAlreadyAsked
    }

    @Suppress("unused")
    fun requestPermission(permission: String, requestedCode: Int, callback: IPermissionCallback) {
        safeApiRequestPermission(permission, requestedCode, callback)
    }

    private fun safeApiRequestPermission(permission: String, requestCode: Int, callback: IPermissionCallback) {
        // An already granted permission does nothing here: no handler is queued and the callback
        // is never called.
        if (activity?.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {

            Log.d("PermissionsPlugin", "checkSelfPermission: true")

            // Both branches queue a handler and show the same system dialog; only the no-rationale
            // path also sets the flag read by shouldShowRationaleDialog.
            when {
                activity?.shouldShowRequestPermissionRationale(permission) == true -> {
                    Log.d("PermissionsPlugin", "Should show explanation popup")
                    val response = PermissionRequestResult(callback, requestCode)
                    permissions.add(response)
                    Log.d("PermissionsPlugin", "Show permission popup rationale!")
                    ActivityCompat.requestPermissions(activity!!, arrayOf(permission), requestCode)
                }
                else -> {
                    PreferenceManager.getDefaultSharedPreferences(activity!!.applicationContext).edit()
                        .putBoolean("NEED_TO_REQUEST_PERMISSION_AGAIN", true).apply()
                    val response = PermissionRequestResult(callback, requestCode)
                    permissions.add(response)
                    Log.d("PermissionsPlugin", "Show permission popup!")
                    ActivityCompat.requestPermissions(activity!!, arrayOf(permission), requestCode)
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    @Suppress("unused")
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // On an empty array the matching handler stays queued, so the next result with this code
        // goes to it.
        if (permissions.isEmpty()) {
            val logMessage = "ERROR: Permissions is Empty! " +
                    "RequestCode: $requestCode " +
                    "Permissions: $permissions " +
                    "GrantResults: $grantResults"

            Log.w("PermissionsPlugin", logMessage)

            return
        }

        // The oldest pending handler for this code gets the result and is dropped.
        val handler = PermissionsPlugin.permissions.firstOrNull { it.requestedCode == requestCode } ?: return
        PermissionsPlugin.permissions.remove(handler)
        handler.onRequestPermissionsResult(requestCode, grantResults)
    }
}
