// Stand-in for Google's IMA SDK (not served by a registry reached here): see README.md.
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public interface VideoAdPlayer {
    VideoProgressUpdate getAdProgress();

    int getVolume();

    void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo);

    void playAd(AdMediaInfo adMediaInfo);

    void pauseAd(AdMediaInfo adMediaInfo);

    void stopAd(AdMediaInfo adMediaInfo);

    void release();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    /**
     * Lacks IMA's onBuffering, onLoaded and onVolumeChanged, so nothing here reports buffering,
     * loading or volume changes.
     */
    interface VideoAdPlayerCallback {
        void onPlay(AdMediaInfo adMediaInfo);

        void onPause(AdMediaInfo adMediaInfo);

        void onResume(AdMediaInfo adMediaInfo);

        void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate progress);

        void onEnded(AdMediaInfo adMediaInfo);

        void onError(AdMediaInfo adMediaInfo);

        void onContentComplete();
    }
}
