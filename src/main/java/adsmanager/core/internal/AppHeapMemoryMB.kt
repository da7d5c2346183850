package adsmanager.core.internal

/**
 * Snapshot of this process's heap in megabytes: Java heap used, Java heap max,
 * and native heap allocated.
 */
data class AppHeapMemoryMB(
    val javaHeapUsed: Long,
    val javaHeapMax: Long,
    val nativeHeapAllocated: Long,
)
