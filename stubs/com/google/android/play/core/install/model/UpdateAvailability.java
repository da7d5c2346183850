// Stand-in for Google Play Core's in-app update (served as com.google.android.play:app-update; the
// update service is the Play Store app, which is not here).
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private UpdateAvailability() {}
}
