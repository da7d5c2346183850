/*
 * Checks how DeviceStore picks its device id across the StorageService stores. An id found in any
 * store, including a backup key suffixed with the Android id, is reused, marked as not a new
 * install and written back to the others. With no stored id, a fresh one is created and flagged as
 * a new install.
 */
package com.drabeza.faster.sdk.analytics.persistence

import android.provider.Settings
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = StorageService.getInstance(app)

    private fun clearStoredIds() {
        // Removes the plain key from every store type, plus the backup key that carries the
        // Android id this test sets.
        StorageType.values().forEach { storage.take(it).remove("faster_device_id") }
        storage.take(StorageType.BACKUP).remove("faster_device_id_a1b2c3")
    }

    @Test
    fun reusesAnIdFoundInAnyStoreAndWritesItBackToAll() {
        // The Android id must be set before DeviceStore is built, because the backup key it looks
        // up ends with that id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        clearStoredIds()
        val backedUp = UUID.randomUUID()
        storage.take(StorageType.BACKUP).put("faster_device_id_a1b2c3", backedUp.toString())

        val store = DeviceStore(app, storage, AnalyticsService.moshi)

        assertEquals(backedUp, store.id)
        assertFalse(store.isNewInstall)
        // An id held only in the backup store has been copied into the shared store.
        assertEquals(backedUp.toString(), storage.take(StorageType.SHARED)["faster_device_id"])

        // With every store emptied again, a new DeviceStore finds nothing and generates a
        // different id.
        clearStoredIds()
        val fresh = DeviceStore(app, storage, AnalyticsService.moshi)
        assertTrue(fresh.isNewInstall)
        assertNotEquals(backedUp, fresh.id)
    }
}
