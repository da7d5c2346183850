/*
 * Static one-line helpers that build platform objects, cast an untyped Object to a platform
 * callback or listener type, fetch a dialog's back-invocation dispatcher, or assign a public field
 * of a Configuration or WindowManager.LayoutParams. Each helper only forwards to the single
 * platform call in its body, so it needs the same API level as that call.
 */
package adsmanager.core.utils;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.res.Configuration;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.view.WindowInsetsAnimationControlListener;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inspector.InspectionCompanion;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.ComponentDialog;

public final class WebViewInfo$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int importance) {
        return new NotificationChannel(str, charSequence, importance);
    }

    public static MediaSession m(Context context, String str, Bundle bundle) {
        return new MediaSession(context, str, bundle);
    }

    public static WindowInsetsAnimationControlListener m(Object obj) {
        // These casts throw ClassCastException when the object is of another type and pass null
        // through unchanged.
        return (WindowInsetsAnimationControlListener) obj;
    }

    public static AutofillManager.AutofillCallback m_3(Object obj) {
        return (AutofillManager.AutofillCallback) obj;
    }

    public static InspectionCompanion.UninitializedPropertyMapException m() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static OnBackInvokedCallback m_4(Object obj) {
        return (OnBackInvokedCallback) obj;
    }

    public static OnBackInvokedDispatcher m(ComponentDialog componentDialog) {
        return componentDialog.getOnBackInvokedDispatcher();
    }

    public static void m(Configuration configuration, int colorMode) {
        // Both setters change the passed object in place; nothing is returned or copied.
        configuration.colorMode = colorMode;
    }

    public static void m(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
