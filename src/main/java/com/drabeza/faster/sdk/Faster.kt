/*
 * Fixed constants naming the SDK's package, operating system, platform and version.
 */
package com.drabeza.faster.sdk

object Faster {

    const val APPLICATION_ID = "com.drabeza.faster.sdk"
    const val SYSTEM = "ANDROID_OS"
    const val PLATFORM = "ANDROID"
    const val SDK_VERSION_NAME = "1.1.1-AFTERVERSE"
}
