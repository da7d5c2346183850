package adsmanager.core.debug

/** One bid-floored attempt: whether it filled, its price floor and when it happened. */
data class BannerFlooredAttempt(val filled: Boolean, val bidFloor: Double, val atMillis: Long)
