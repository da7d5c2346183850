package com.drabeza.faster.sdk.services.storage

import android.content.Context

/**
 * Storage kept in the preferences file [BACKUP_NAME], which Android's auto backup carries to the
 * user's other installs; [permission] is true when the app allows backup.
 */
class BackupStorageService(context: Context) : Storage<String> by SharedPreferencesService(context, BACKUP_NAME) {

    companion object {
        const val BACKUP_NAME = "faster_sdk_backup"
    }

    val permission: Boolean =
        context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_ALLOW_BACKUP != 0
}
