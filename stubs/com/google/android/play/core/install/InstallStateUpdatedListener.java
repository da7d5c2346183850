// Stand-in for Google Play Core's in-app update (an app store service, not served by Maven Central).
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
