// Stand-in for Google's IMA SDK (not served by a registry reached here): see README.md.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final AdError error;

    public AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
