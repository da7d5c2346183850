package com.drabeza.playkids.pkcore.ads

object AdsConfigPlugin {
    fun setHasUserConsent(hasConsent: Boolean) { }

    fun setMixedAudience(isUnderAge: Boolean) { }
}
