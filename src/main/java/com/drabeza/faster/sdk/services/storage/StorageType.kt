/*
 * Names four kinds of storage: SHARED, INTERNAL, EXTERNAL and BACKUP.
 */
package com.drabeza.faster.sdk.services.storage

enum class StorageType {
    SHARED, INTERNAL, EXTERNAL, BACKUP
}
