/*
 * Hosts a full-screen interstitial video. On creation it takes the bridge published in
 * InterstitialBridge.shownBridge, places that bridge's player view and ad UI container in its
 * layout, and subscribes itself to the bridge's ads manager. Pause and resume are forwarded to the
 * bridge, which starts, pauses or resumes playback. The activity closes itself once the manager
 * reports all ads completed or an error. Setup failures after a bridge is found finish the
 * activity and report showFailed to the bridge's agent.
 */
package com.cleversolutions.ads.android.vastplayer

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent

class AdPlayerActivity : Activity(), AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {
  public override fun onCreate(savedInstanceState: Bundle?) {
    try {
      super.onCreate(savedInstanceState)
    } catch (t: Throwable) {
      Log.e("CAS", "On activity create:", t)
      finish()
      return
    }

    // InterstitialBridge.showAd sets shownBridge before starting this activity. If it is null
    // there is nothing to play, so the activity closes without reporting to any agent.
    val bridge = InterstitialBridge.shownBridge
    if (bridge == null) {
      Log.e("CAS", "Not found Shown Agent", Error())
      finish()
      return
    }
    try {
      // Window setup is optional: a failure here is only logged and layout continues.
      // requestWindowFeature must run before setContentView, which is why this step comes first.
      try {
        acceptAdView()
      } catch (t: Throwable) {
        Log.e("CAS", "VAST Create view", t)
      }
      setContentView(R.layout.activity_ad_player)

      val containerView = findViewById<RelativeLayout>(R.id.playerContainer)
      if (containerView == null) {
        finish()
        bridge.agent.showFailed("Not found Player Container", 0)
        return
      }

      // The player is added first and the UI container second, so the container is drawn above the
      // video. Both fill the parent.
      containerView.addView(bridge.adPlayer, RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT).apply {
        addRule(RelativeLayout.CENTER_IN_PARENT)
      })
      containerView.addView(bridge.adUIContainer, RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT))

      val adManager = bridge.adManager
      if (adManager == null) {
        finish()
        bridge.agent.showFailed("Not found Ad Manager", 0)
        return
      }
      // These listeners only close the activity. Agent callbacks come from the bridge's own
      // listener on the same manager.
      adManager.addAdErrorListener(this)
      adManager.addAdEventListener(this)

    } catch (t: Throwable) {
      finish()
      bridge.agent.showFailed(t.toString(), 0)
    }
  }

  private fun acceptAdView() {
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.decorView.setBackgroundColor(Color.BLACK)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  override fun onBackPressed() {
    // disable back button
  }

  override fun onPause() {
    // The bridge saves the player position and pauses the manager. On resume, the first call
    // starts the ad and later calls restore the position and resume.
    InterstitialBridge.shownBridge?.onPauseApplication()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    InterstitialBridge.shownBridge?.onResumeApplication()
  }

  override fun onAdError(adErrorEvent: AdErrorEvent?) {
    // Fallback to finish if Error
    Log.e("CAS", "VAST impression error: ${adErrorEvent?.error}")
    // The isFinishing check keeps finish from running a second time when both an error and
    // completion arrive.
    if (!isFinishing) finish()
  }

  override fun onAdEvent(adEvent: AdEvent?) {
    // Finish when all ads are completed
    if (adEvent?.type == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
      Log.d("CAS", "VAST impression completed!")
      if (!isFinishing) finish()
    }
  }
}
