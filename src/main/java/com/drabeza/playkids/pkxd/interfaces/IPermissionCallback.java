package com.drabeza.playkids.pkxd.interfaces;

/**
 * Receives the result of a runtime permission request.
 */
public interface IPermissionCallback {
    void onPermission(boolean granted);
}
