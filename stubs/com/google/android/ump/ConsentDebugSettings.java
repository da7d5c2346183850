// Stand-in for Google UMP's ConsentDebugSettings: the debug geography and force-testing flag
// the app asks for; the stand-in keeps them but reads none (every device counts as in the EEA).
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    public enum DebugGeography { DEBUG_GEOGRAPHY_EEA }

    final DebugGeography debugGeography;
    private final boolean forceTesting;

    ConsentDebugSettings(DebugGeography debugGeography, boolean forceTesting) {
        this.debugGeography = debugGeography;
        this.forceTesting = forceTesting;
    }

    public boolean isTestDevice() {
        return forceTesting;
    }

    public static class Builder {
        private DebugGeography debugGeography;
        private boolean forceTesting;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(DebugGeography debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder setForceTesting(boolean forceTesting) {
            this.forceTesting = forceTesting;
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography, forceTesting);
        }
    }
}
