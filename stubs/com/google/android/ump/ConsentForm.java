// Stand-in for Google UMP's ConsentForm: a plain dialog asking for consent to the TCF purposes
// and to the ad technology providers of the app's mediation. The user's choice is stored as the
// IAB TCF values (IABTCF_TCString, IABTCF_AddtlConsent, IABTCF_gdprApplies,
// IABTCF_PurposeConsents) in the default shared preferences; then the form is dismissed.
// The TC string is a readable stand-in ("2.<created ms>.<purpose bits>.standin"), not TCF-encoded.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ConsentForm {
    private static final String TAG = "UMP";
    static final String KEY_TC_STRING = "IABTCF_TCString";
    static final String KEY_AC_STRING = "IABTCF_AddtlConsent";
    static final String KEY_GDPR_APPLIES = "IABTCF_gdprApplies";
    static final String KEY_PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
    /** TCF v2.2 purposes 1..11. */
    private static final int PURPOSE_COUNT = 11;
    /** Google ATP ids the message lists (AppLovin). */
    private static final String AD_TECH_PROVIDERS = "1301";

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        Log.i(TAG, "show consent form on " + activity);
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("We and our partners use data for personalised ads and measurement.")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> {
                    store(activity, true);
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Do not consent", (dialog, which) -> {
                    store(activity, false);
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static void store(Context context, boolean consent) {
        String purposes = new String(new char[PURPOSE_COUNT]).replace('\0', consent ? '1' : '0');
        String tcString = "2." + System.currentTimeMillis() + "." + purposes + ".standin";
        String acString = consent ? "2~" + AD_TECH_PROVIDERS + "~dv." : "2~~dv." + AD_TECH_PROVIDERS;
        Log.i(TAG, "consent " + consent + ": TC " + tcString + ", AC " + acString);
        prefs(context).edit()
                .putString(KEY_TC_STRING, tcString)
                .putString(KEY_AC_STRING, acString)
                .putInt(KEY_GDPR_APPLIES, 1)
                .putString(KEY_PURPOSE_CONSENTS, purposes)
                .apply();
    }
}
