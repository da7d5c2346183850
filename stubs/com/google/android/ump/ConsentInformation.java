// Stand-in for Google UMP's ConsentInformation (the consent service's answer for this device).
// There is no consent server: every device is treated as inside the consent region (EEA), so
// consent is REQUIRED until a form stored a choice (IABTCF_TCString in the default shared
// preferences), then OBTAINED. Requests are kept and logged; answers arrive on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static final String TAG = "UMP";

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /** The requests made, in order. */
    public final List<ConsentRequestParameters> requests = new ArrayList<>();

    private final Context context;
    private boolean updated;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess,
            OnConsentInfoUpdateFailureListener onFailure) {
        requests.add(parameters);
        Log.i(TAG, "requestConsentInfoUpdate " + parameters);
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = true;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        if (!updated) return ConsentStatus.UNKNOWN;
        return ConsentForm.prefs(context).contains(ConsentForm.KEY_TC_STRING)
                ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
    }

    /** Forgets the consent info and the stored choice. */
    public void reset() {
        Log.i(TAG, "reset");
        updated = false;
        ConsentForm.prefs(context).edit()
                .remove(ConsentForm.KEY_TC_STRING)
                .remove(ConsentForm.KEY_AC_STRING)
                .remove(ConsentForm.KEY_GDPR_APPLIES)
                .remove(ConsentForm.KEY_PURPOSE_CONSENTS)
                .apply();
    }
}
