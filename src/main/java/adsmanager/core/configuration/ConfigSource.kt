/*
 * Where the config in use came from, and what started a config fetch; value is the analytics text.
 */
package adsmanager.core.configuration

enum class ConfigSource(val value: String) {
    REMOTE("remote"),
    CACHE("cache"),
    DEFAULT("default"),
    OVERRIDE("override"),
}

enum class ConfigFetchTrigger(val value: String) {
    INIT("init"),
    FOREGROUND("foreground"),
    PLAYER_CHANGE("player_change"),
    PARAMS_CHANGE("params_change"),
    RECOVERY("recovery"),
    DEBUG("debug"),
}
