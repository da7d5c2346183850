/*
 * Reads the device's memory (total, free, rounded total) and the app heap, and answers the memory
 * rules of the config: the minimum total RAM to start the SDK, and whether the system reports low
 * memory when memory checks are enabled.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.configuration.MemoryConfig
import adsmanager.core.configuration.WildAdsConfig
import android.app.ActivityManager
import android.content.Context

interface IMemoryMonitor : IConfigObserver {
    /** (free, used, total) device memory in MB. */
    fun getDeviceMemoryMB(): Triple<Long, Long, Long>
    fun getDeviceFreeMemoryMB(): Long
    /** Total memory rounded up to a whole GB, in MB, as devices advertise it. */
    fun getDeviceRoundedMemoryMB(): Long
    fun getAppHeapMemoryMB(): AppHeapMemoryMB
    fun isTotalMemoryBelowInitMinimum(memoryConfig: MemoryConfig): Boolean
    fun isMemoryLimitInitReached(): Boolean
    fun isMemoryLimitShowForAdTypeReached(adType: AdType): Boolean
}

class MemoryMonitor(context: Context) : IMemoryMonitor {
    private val activityManager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    @Volatile
    private var memoryConfig = MemoryConfig()

    private fun memoryInfo() = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }

    override fun onConfigurationChanged(config: WildAdsConfig) {
        memoryConfig = config.memoryConfig
    }

    override fun getDeviceMemoryMB(): Triple<Long, Long, Long> {
        val info = memoryInfo()
        val free = info.availMem / MB
        val total = info.totalMem / MB
        return Triple(free, total - free, total)
    }

    override fun getDeviceFreeMemoryMB(): Long = memoryInfo().availMem / MB

    override fun getDeviceRoundedMemoryMB(): Long = roundUpToSoldRamSizeMB(memoryInfo().totalMem / MB)

    override fun getAppHeapMemoryMB(): AppHeapMemoryMB {
        val runtime = Runtime.getRuntime()
        return AppHeapMemoryMB(
            javaHeapUsed = (runtime.totalMemory() - runtime.freeMemory()) / MB,
            javaHeapMax = runtime.maxMemory() / MB,
            nativeHeapAllocated = android.os.Debug.getNativeHeapAllocatedSize() / MB,
        )
    }

    override fun isTotalMemoryBelowInitMinimum(memoryConfig: MemoryConfig): Boolean =
        memoryConfig.minimumTotalMemoryToInitSdk > 0 && getDeviceRoundedMemoryMB() < memoryConfig.minimumTotalMemoryToInitSdk

    override fun isMemoryLimitInitReached(): Boolean = memoryConfig.enabled && memoryInfo().lowMemory

    override fun isMemoryLimitShowForAdTypeReached(adType: AdType): Boolean = memoryConfig.enabled && memoryInfo().lowMemory

    companion object {
        private const val MB = 1024L * 1024L

        /** Rounds a total RAM size up to a whole GB, as devices are sold: 3_700 MB gives 4_096. */
        fun roundUpToSoldRamSizeMB(totalMb: Long): Long = ((totalMb + 1023) / 1024) * 1024
    }
}
