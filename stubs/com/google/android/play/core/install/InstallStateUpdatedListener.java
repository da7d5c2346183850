// Stand-in for Google Play Core's in-app update (served as com.google.android.play:app-update; the
// update service is the Play Store app, which is not here).
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
