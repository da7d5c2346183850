/*
 * The player's ad consent and the child-directed flag, kept in shared preferences so they survive
 * restarts. Consent defaults to false until the game sets it; child-directed is unknown (null) until
 * then.
 */
package adsmanager.core.internal.utils

import android.content.Context
import android.content.SharedPreferences

object ConsentManager {
    private const val PREFS = "wild_ads_consent"
    private const val KEY_CONSENT = "user_consent"
    private const val KEY_CHILD_DIRECTED = "child_directed"

    private var prefs: SharedPreferences? = null

    @Volatile
    var userConsent: Boolean = false
        private set

    @Volatile
    var childDirected: Boolean? = null
        private set

    fun initialize(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        userConsent = p.getBoolean(KEY_CONSENT, userConsent)
        if (p.contains(KEY_CHILD_DIRECTED)) childDirected = p.getBoolean(KEY_CHILD_DIRECTED, false)
    }

    /** Stores the consent; returns whether it differed from the stored one. */
    fun setUserConsent(hasConsent: Boolean): Boolean {
        val changed = userConsent != hasConsent
        userConsent = hasConsent
        prefs?.edit()?.putBoolean(KEY_CONSENT, hasConsent)?.apply()
        return changed
    }

    fun setChildDirected(isChildDirected: Boolean) {
        childDirected = isChildDirected
        prefs?.edit()?.putBoolean(KEY_CHILD_DIRECTED, isChildDirected)?.apply()
    }

    fun clear() {
        userConsent = false
        childDirected = null
        prefs?.edit()?.clear()?.apply()
    }
}
