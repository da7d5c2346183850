// Stand-in for Google UMP's ConsentRequestParameters: carries the debug settings of a request.
package com.google.android.ump;

/**
 * Keeps only the debug settings, while the real class also carries an under-age-of-consent tag.
 */
public class ConsentRequestParameters {
    final ConsentDebugSettings debugSettings;

    ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        this.debugSettings = debugSettings;
    }

    @Override
    public String toString() {
        return "ConsentRequestParameters(debugGeography="
                + (debugSettings == null ? null : debugSettings.debugGeography) + ")";
    }

    public static class Builder {
        private ConsentDebugSettings debugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(debugSettings);
        }
    }
}
