// Stand-in for Google Play Core's in-app update (an app store service, not served by Maven Central).
package com.google.android.play.core.install.model;

public final class InstallStatus {
    public static final int DOWNLOADING = 2;
    public static final int DOWNLOADED = 11;

    private InstallStatus() {}
}
