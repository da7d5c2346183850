/*
 * Holds a logging level whose setter also writes it into Log's shared configuration.
 */
package com.drabeza.faster.sdk.analytics.logger

import com.drabeza.faster.sdk.util.Log
import java.util.logging.Level

class LogConfiguration {
    var level: Level = Level.ALL
        set(value) {
            field = value
            Log.configuration.level = value
        }
}
