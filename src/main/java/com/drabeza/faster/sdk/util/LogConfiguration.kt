/*
 * Holds one mutable java.util.logging Level, which starts at ALL.
 */
package com.drabeza.faster.sdk.util

import java.util.logging.Level

class LogConfiguration {
    var level: Level = Level.ALL
}
