// Stand-in for Google's IMA SDK (not served by a registry reached here): it plays the MediaFile of the
// VAST markup that it is given on the app's VideoAdPlayer and reports what happens. See README.md.
package com.google.ads.interactivemedia.v3.api

import android.content.Context
import android.view.ViewGroup
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import java.util.concurrent.CopyOnWriteArrayList

class AdError(val errorCode: AdErrorCode, message: String) : Exception(message) {
    enum class AdErrorCode { VAST_EMPTY_RESPONSE, VAST_MALFORMED_RESPONSE, VIDEO_PLAY_ERROR }
}

class AdEvent(val type: AdEventType) {
    enum class AdEventType {
        LOADED, STARTED, PAUSED, RESUMED, AD_PROGRESS, CLICKED, SKIPPED, COMPLETED, ALL_ADS_COMPLETED,
        CONTENT_RESUME_REQUESTED
    }

    fun interface AdEventListener {
        fun onAdEvent(adEvent: AdEvent?)
    }
}

data class AdPodInfo(val adPosition: Int, val totalAds: Int)

class AdDisplayContainer(val adContainer: ViewGroup, val player: VideoAdPlayer)

class ImaSdkSettings {
    var language = "en"
    var isDebugMode = false
}

class AdsRequest {
    var adsResponse: String? = null
    var adTagUrl: String? = null
}

class AdsRenderingSettings {
    var isEnablePreloading = false
}

class AdsManagerLoadedEvent(val adsManager: AdsManager)

class AdsLoader(private val container: AdDisplayContainer) {
    private val errorListeners = ArrayList<AdErrorEvent.AdErrorListener>()
    private val loadedListeners = ArrayList<AdsLoadedListener>()

    fun addAdErrorListener(listener: AdErrorEvent.AdErrorListener) {
        errorListeners.add(listener)
    }

    fun addAdsLoadedListener(listener: AdsLoadedListener) {
        loadedListeners.add(listener)
    }

    /** Reads the VAST markup in adsResponse: its first MediaFile is the ad to play. */
    fun requestAds(request: AdsRequest) {
        // Only adsResponse is read and adTagUrl is ignored, unlike IMA, which fetches the tag; the
        // listeners also run before this returns, where IMA reports loading later.
        val vast = request.adsResponse.orEmpty()
        val media = MEDIA_FILE.find(vast)?.groupValues?.get(1)
        val error = when {
            !vast.contains("<VAST") -> AdError(AdError.AdErrorCode.VAST_MALFORMED_RESPONSE, "Not a VAST document")
            media.isNullOrEmpty() -> AdError(AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "No MediaFile in the VAST")
            else -> null
        }
        if (error != null) {
            errorListeners.toList().forEach { it.onAdError(AdErrorEvent(error)) }
        } else {
            val event = AdsManagerLoadedEvent(AdsManager(container, AdMediaInfo(media!!)))
            loadedListeners.toList().forEach { it.onAdsManagerLoaded(event) }
        }
    }

    interface AdsLoadedListener {
        fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent)
    }

    private companion object {
        /**
         * Takes the first MediaFile as it stands, with no choice by type or size and no Wrapper
         * redirect, where IMA chooses among the media files and follows wrappers.
         */
        val MEDIA_FILE = Regex("<MediaFile(?:\\s[^>]*)?>\\s*(?:<!\\[CDATA\\[)?\\s*(.*?)\\s*(?:]]>)?\\s*</MediaFile>", RegexOption.DOT_MATCHES_ALL)
    }
}

class AdsManager(private val container: AdDisplayContainer, private val media: AdMediaInfo) :
    VideoAdPlayer.VideoAdPlayerCallback {
    // Copy-on-write: events go out over a copy, since a listener removes itself while handling one.
    private val errorListeners = CopyOnWriteArrayList<AdErrorEvent.AdErrorListener>()
    private val eventListeners = CopyOnWriteArrayList<AdEvent.AdEventListener>()

    fun addAdErrorListener(listener: AdErrorEvent.AdErrorListener) {
        errorListeners.add(listener)
    }

    fun addAdEventListener(listener: AdEvent.AdEventListener) {
        eventListeners.add(listener)
    }

    fun removeAdEventListener(listener: AdEvent.AdEventListener) {
        eventListeners.remove(listener)
    }

    /**
     * The rendering settings are ignored in this stub, unlike IMA, which applies them (such as
     * preloading).
     */
    fun init(settings: AdsRenderingSettings) {
        container.player.addCallback(this)
        container.adContainer.setOnClickListener { fire(AdEventType.CLICKED) }
        fire(AdEventType.LOADED)
    }

    fun start() {
        container.player.loadAd(media, AdPodInfo(1, 1))
        container.player.playAd(media)
    }

    fun pause() = container.player.pauseAd(media)

    fun resume() = container.player.playAd(media)

    /** The user's skip: the ad stops, and with it all ads. */
    fun skip() {
        container.player.stopAd(media)
        fire(AdEventType.SKIPPED)
        fire(AdEventType.ALL_ADS_COMPLETED)
    }

    fun destroy() {
        container.player.stopAd(media)
        container.player.removeCallback(this)
        container.adContainer.setOnClickListener(null)
        errorListeners.clear()
        eventListeners.clear()
    }

    override fun onPlay(adMediaInfo: AdMediaInfo?) = fire(AdEventType.STARTED)

    override fun onPause(adMediaInfo: AdMediaInfo?) = fire(AdEventType.PAUSED)

    override fun onResume(adMediaInfo: AdMediaInfo?) = fire(AdEventType.RESUMED)

    override fun onAdProgress(adMediaInfo: AdMediaInfo?, progress: VideoProgressUpdate?) = fire(AdEventType.AD_PROGRESS)

    override fun onContentComplete() = fire(AdEventType.CONTENT_RESUME_REQUESTED)

    override fun onEnded(adMediaInfo: AdMediaInfo?) {
        fire(AdEventType.COMPLETED)
        fire(AdEventType.ALL_ADS_COMPLETED)
    }

    override fun onError(adMediaInfo: AdMediaInfo?) {
        val event = AdErrorEvent(AdError(AdError.AdErrorCode.VIDEO_PLAY_ERROR, "Video player error on ${media.url}"))
        errorListeners.forEach { it.onAdError(event) }
    }

    private fun fire(type: AdEventType) = eventListeners.forEach { it.onAdEvent(AdEvent(type)) }
}

class ImaSdkFactory private constructor() {
    fun createImaSdkSettings() = ImaSdkSettings()

    /**
     * Context and settings are ignored here, so language and debug mode change nothing, unlike
     * IMA.
     */
    fun createAdsLoader(context: Context, settings: ImaSdkSettings, container: AdDisplayContainer) = AdsLoader(container)

    fun createAdsRequest() = AdsRequest()

    fun createAdsRenderingSettings() = AdsRenderingSettings()

    companion object {
        private val instance = ImaSdkFactory()

        fun getInstance() = instance

        fun createAdDisplayContainer(container: ViewGroup, player: VideoAdPlayer) = AdDisplayContainer(container, player)
    }
}
