/*
 * Loads one VAST interstitial through the IMA SDK for a mediation agent and shows it in
 * AdPlayerActivity. requestAd stores the bid response and passes this object, a no-argument
 * function, to CASHandler.main. Its invoke then runs loadAd, which builds the player view, UI
 * container and ads loader and requests ads from the stored response. When the loader delivers an
 * ads manager, the bridge keeps it and attaches an inner listener that maps IMA events to agent
 * callbacks. showAd publishes the bridge in shownBridge for the activity to pick up. The
 * activity's resume starts playback, and disposeAd destroys the manager and detaches the views.
 */
package com.cleversolutions.ads.android.vastplayer

import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBridge
import com.cleversolutions.basement.CASHandler
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import java.util.Locale

class InterstitialBridge(val agent: MediationAgent) : MediationBridge, () -> Unit,
  AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener {

  /**
   * Set on the first resume after showing. It decides whether resume starts or resumes playback,
   * and whether errors count as show failures or load failures.
   */
  private var isAdStarted = false
  private var bidData: String? = null
  /**
   * These lateinit fields are assigned in loadAd. Reading them before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var mAdsLoader: AdsLoader
  lateinit var adPlayer: VASTPlayerView
  lateinit var adUIContainer: FrameLayout
  private lateinit var impressionListener: AdListener
  /**
   * Non-null from onAdsManagerLoaded until disposeAd. showAd requires it.
   */
  var adManager: AdsManager? = null

  override fun requestAd(bid: String?) {
    this.bidData = bid
    // Zero delay. CASHandler.main receives this object, whose invoke calls loadAd.
    CASHandler.main(0, this)
  }

  private fun loadAd() {
    try {
      val activity = agent.contextService.activity
      // Create this video player
      adPlayer = VASTPlayerView(activity)
      // AdUiContainer is created in the Activity
      adUIContainer = FrameLayout(activity)
      impressionListener = AdListener()
      // Create an ads loader
      val sdkFactory = ImaSdkFactory.getInstance()

      // The display container ties IMA's UI overlay to adUIContainer and playback to adPlayer.
      // AdPlayerActivity later adds these same two views to its layout.
      val displayContainer = ImaSdkFactory.createAdDisplayContainer(adUIContainer, adPlayer)
      val sdkSettings = sdkFactory.createImaSdkSettings()
      sdkSettings.language = Locale.getDefault().language
      sdkSettings.isDebugMode = agent.adSettings.debugMode
      mAdsLoader = sdkFactory.createAdsLoader(
        activity, sdkSettings, displayContainer
      )
      mAdsLoader.addAdErrorListener(this)
      mAdsLoader.addAdsLoadedListener(this)
      val request = ImaSdkFactory.getInstance().createAdsRequest()
      // The ad is built from the VAST response passed to requestAd.
      request.adsResponse = bidData
      request.adTagUrl = ""
      mAdsLoader.requestAds(request)
    } catch (t: Throwable) {
      // Any exception during setup is reported as a load failure instead of propagating.
      agent.onAdFailedToLoad(t.toString())
    }
  }

  override fun invoke() {
    loadAd()
  }

  override fun showAd() = agent.contextService.activity.run {
    // Showing before a manager has loaded throws to the caller.
    if (adManager == null) throw NullPointerException()
    // Show Activity with PlayerView and Start ads
    try {
      // Set before startActivity so AdPlayerActivity.onCreate finds it. It is cleared again if the
      // launch throws.
      shownBridge = this@InterstitialBridge
      startActivity(Intent(this, AdPlayerActivity::class.java))
    } catch (t: Throwable) {
      shownBridge = null
      throw t
    }
  }

  override fun disposeAd() {
    isAdStarted = false
    // A fresh listener starts with adCompletedPhase false for the next load.
    impressionListener = AdListener()
    adManager?.let { manager ->
      adManager = null
      CASHandler.main {
        manager.destroy()
        try {
          adPlayer.let {
            (it.parent as ViewGroup?)?.removeView(it)
          }
        } catch (t: Throwable) {
          agent.warning("Throws on remove parent adPlayer: ${t.localizedMessage}")
        }
        try {
          adUIContainer.let {
            (it.parent as ViewGroup?)?.removeView(it)
          }
        } catch (t: Throwable) {
          agent.warning("Throws on remove parent adUIContainer: ${t.localizedMessage}")
        }
      }
    }
  }

  override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent) {
    agent.log("Ads Manager Loaded")
    // Get AdsManager from the ADS loaded event
    // Add listeners for when ads are loaded and for errors
    val adsManager = adsManagerLoadedEvent.adsManager
    this.adManager = adsManager
    // Errors and events from this manager go to impressionListener, which reports LOADED as
    // agent.onAdLoaded.
    adsManager.addAdErrorListener(impressionListener)
    adsManager.addAdEventListener(impressionListener)

    val adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings()
    adsRenderingSettings.isEnablePreloading = true
    // Initialize the AdsManager.
    adsManager.init(adsRenderingSettings)
  }

  override fun onAdError(adErrorEvent: AdErrorEvent) {
    // An empty VAST response is reported as "No Fill". Any other loader error passes its message.
    if (adErrorEvent.error.errorCode == AdError.AdErrorCode.VAST_EMPTY_RESPONSE) {
      agent.onAdFailedToLoad("No Fill")
    } else {
      agent.onAdFailedToLoad(adErrorEvent.error.message)
    }
  }

  fun onPauseApplication() {
    // The position is saved before pausing so that a later resume can restore it.
    adPlayer.savePosition()
    adManager?.pause()
  }

  fun onResumeApplication() {
    val manager = adManager
    if (manager == null) {
      agent.warning("Ad Resumed but Ad Manager is Null")
      return
    }
    // The first resume after the activity opens starts the ad and reports onAdShown. Later
    // resumes, for example after a pause, restore the position and resume.
    if (isAdStarted) {
      adPlayer.restorePosition()
      manager.resume()
    } else {
      isAdStarted = true
      manager.start()
      agent.onAdShown()
    }
  }

  private inner class AdListener : AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {
    /**
     * Set by COMPLETED and reset by LOADED. While it is true, errors are ignored.
     */
    private var adCompletedPhase = false

    override fun onAdError(adErrorEvent: AdErrorEvent?) {
      val message = adErrorEvent?.error.toString()
      if (adCompletedPhase) return // Ignore errors after the ad completed
      // Errors after the ad has started are show failures. Errors before that are load failures.
      if (isAdStarted) {
        agent.showFailed(message, 0)
      } else {
        agent.onAdFailedToLoad(message)
      }
    }

    override fun onAdEvent(adEvent: AdEvent?) {
      if (adEvent == null) return
      agent.log("Event: " + adEvent.type)
      // An event with a null type ends handling.
      when (adEvent.type ?: return) {
        AdEvent.AdEventType.LOADED -> {
          adCompletedPhase = false
          agent.onAdLoaded()
        }
        AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
          // Completion and skip are reported only after the ad has started. Removing this listener
          // stops later events. For example, SKIPPED sends only onAdClosed, while
          // ALL_ADS_COMPLETED sends onAdCompleted and then onAdClosed.
          if (isAdStarted) {
            agent.onAdCompleted()
            agent.onAdClosed()
            adManager?.removeAdEventListener(this)
          }
        }
        AdEvent.AdEventType.CLICKED -> agent.onAdClicked()
        AdEvent.AdEventType.COMPLETED -> adCompletedPhase = true
        AdEvent.AdEventType.SKIPPED -> {
          if (isAdStarted) {
            agent.onAdClosed()
            adManager?.removeAdEventListener(this)
          }
        }
        // Ignore all other AdEvents
        else -> {
        }
      }
    }
  }

  companion object {
    /**
     * Holds the bridge whose ad AdPlayerActivity shows. showAd sets it, and the activity reads it
     * for its views, its manager and pause/resume forwarding.
     */
    var shownBridge: InterstitialBridge? = null
  }
}
