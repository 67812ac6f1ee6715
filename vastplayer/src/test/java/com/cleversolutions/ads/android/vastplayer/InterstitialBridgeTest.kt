/*
 * Drives the interstitial bridge through loading, showing and closing, and checks the callbacks
 * that the agent passes to the host in each case. show takes the fixture's agent through a real
 * bid fetch at price 1.0. It returns the player activity's controller together with the bridge
 * that showAd recorded in the static shownBridge. load builds a bridge straight from markup and
 * waits for its first load outcome. Robolectric plays no media, so the tests end or fail playback
 * by calling the player's completion and error listeners through its shadow.
 */
package com.cleversolutions.ads.android.vastplayer

import android.media.MediaPlayer
import android.view.WindowManager
import android.widget.RelativeLayout
import bidserver.BidServer
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterstitialBridgeTest : AgentFixture(BidServer.sample(), 1.0) {
    private fun show() = agent.requestAd().let {
        host.await("onAdLoaded")
        host.show(agent) to InterstitialBridge.shownBridge!!
    }

    /**
     * Events are cleared first so that the await on the prefix onAd returns this load's outcome,
     * not an earlier one.
     */
    private fun load(vast: String) = InterstitialBridge(agent).also {
        host.events.clear()
        it.requestAd(vast)
        host.await("onAd")
    }

    @Test
    fun showsAndPlaysToTheEnd() {
        assertThrows(NullPointerException::class.java) { InterstitialBridge(agent).showAd() }
        val (controller, bridge) = show()
        val activity = controller.get()
        val container = activity.findViewById<RelativeLayout>(R.id.playerContainer)!!
        // The player is the first child and the UI container the second, so the container is drawn
        // above the video and takes its clicks.
        assertSame(bridge.adPlayer, container.getChildAt(0))
        assertSame(bridge.adUIContainer, container.getChildAt(1))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals("https://media.example/sample-ad.mp4", shadowOf(bridge.adPlayer).videoPath)
        // Back is ignored while the ad plays: the activity does not finish.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        shadowOf(bridge.adPlayer).onCompletionListener.onCompletion(MediaPlayer())
        host.await("onAdClosed")
        // A click after closing adds no event, as the list below shows.
        bridge.adUIContainer.performClick()
        assertEquals(listOf("onAdFetched 1.0", "onAdLoaded", "onAdShown", "onAdCompleted", "onAdClosed"), host.events)
        assertTrue(activity.isFinishing)
        assertNull(bridge.adPlayer.parent)
        assertNull(bridge.adManager)
    }

    @Test
    fun clickThenSkipClosesWithoutCompleting() {
        val (controller, bridge) = show()
        bridge.adUIContainer.performClick()
        bridge.adManager!!.skip()
        assertEquals(listOf("onAdFetched 1.0", "onAdLoaded", "onAdShown", "onAdClicked", "onAdClosed"), host.events)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun backgroundingKeepsThePosition() {
        val (controller, bridge) = show()
        val events = ArrayList<AdEventType>()
        bridge.adManager!!.addAdEventListener { events.add(it!!.type) }
        bridge.adPlayer.seekTo(4000)
        controller.pause()
        bridge.adPlayer.seekTo(0)
        controller.resume()
        assertEquals(4000, bridge.adPlayer.currentPosition)
        assertEquals(listOf(AdEventType.PAUSED, AdEventType.RESUMED), events.filter { it != AdEventType.AD_PROGRESS })
        assertEquals(1, host.events.count { it == "onAdShown" })
    }

    @Test
    fun playerErrorFailsTheShowButNotAfterCompletion() {
        val (controller, bridge) = show()
        shadowOf(bridge.adPlayer).onErrorListener.onError(null, 1, 0)
        assertTrue(host.events.last().startsWith("showFailed com.google.ads.interactivemedia.v3.api.AdError: Video player error"))
        assertTrue(host.events.last().endsWith(" 0"))
        assertTrue(controller.get().isFinishing)
        // Once playback has completed, a later player error adds nothing: the last event stays
        // onAdClosed.
        val ended = load(BidServer.sample())
        ended.onResumeApplication()
        shadowOf(ended.adPlayer).onCompletionListener.onCompletion(MediaPlayer())
        shadowOf(ended.adPlayer).onErrorListener.onError(null, 1, 0)
        assertEquals("onAdClosed", host.events.last())
    }

    @Test
    fun loadErrors() {
        // Markup with no MediaFile is reported as No Fill, while text that is not VAST passes the
        // parser's own message through.
        load("<VAST version=\"3.0\"/>")
        assertEquals(listOf("onAdFailedToLoad No Fill"), host.events)
        load("{}")
        assertEquals(listOf("onAdFailedToLoad Not a VAST document"), host.events)
        val loaded = load(BidServer.sample())
        // A player error after loading but before any show fails the load rather than a show.
        shadowOf(loaded.adPlayer).onErrorListener.onError(null, 1, 0)
        assertTrue(host.events.last().startsWith("onAdFailedToLoad com.google"))
    }

    @Test
    fun activityClosesWhenItCannotPlay() {
        // A recreated player activity cannot play: it reports showFailed and finishes, as it also
        // does with no shown bridge or with a bridge that lacks its ad manager.
        val recreated = show().first.recreate().get()
        assertTrue(host.events.last().startsWith("showFailed java.lang.IllegalStateException"))
        assertTrue(recreated.isFinishing)
        // shownBridge is static, so it is cleared here and set by hand for the next case.
        InterstitialBridge.shownBridge = null
        assertTrue(Robolectric.buildActivity(AdPlayerActivity::class.java).create().get().isFinishing)
        InterstitialBridge.shownBridge = load(BidServer.sample()).apply { adManager = null }
        assertTrue(Robolectric.buildActivity(AdPlayerActivity::class.java).create().get().isFinishing)
        assertEquals("showFailed Not found Ad Manager 0", host.events.last())
    }
}
