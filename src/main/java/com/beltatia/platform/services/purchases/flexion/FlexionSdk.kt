/*
 * Checks that the Flexion SDK entry class can be loaded and fails with a setup message if it
 * cannot.
 */
package com.beltatia.platform.services.purchases.flexion

internal object FlexionSdk {
    private const val ENTRY_CLASS_NAME = "com.flexionmobile.fdk.FLX"
    private const val MISSING_SDK_MESSAGE =
        "Flexion store selected, but com.flexionmobile:sdk is not in the app. " +
                "Unity: add UNITY_FLEXION to the Android scripting defines. " +
                "Native: add implementation 'com.flexionmobile:sdk:3.3.0'."

    fun requireAvailable(classLoader: ClassLoader) {
        try {
            // Passing false loads the class without running its static initializers, so the check
            // has no side effects.
            Class.forName(ENTRY_CLASS_NAME, false, classLoader)
        } catch (exception: ClassNotFoundException) {
            // The original ClassNotFoundException is kept as the cause.
            throw IllegalStateException(MISSING_SDK_MESSAGE, exception)
        }
    }
}
