// Stand-in for ML Kit (translate and language-id are not served on Maven Central): when a model
// may be downloaded.
package com.google.mlkit.common.model;

public class DownloadConditions {
    final boolean wifiRequired;

    DownloadConditions(boolean wifiRequired) {
        this.wifiRequired = wifiRequired;
    }

    public static class Builder {
        private boolean wifiRequired;

        public Builder requireWifi() {
            wifiRequired = true;
            return this;
        }

        public DownloadConditions build() {
            return new DownloadConditions(wifiRequired);
        }
    }
}
