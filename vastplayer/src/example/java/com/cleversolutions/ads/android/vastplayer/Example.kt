// The start: plays the mediation host that loads this adapter, under Robolectric (the Android host here),
// against the bid server stand-in. README.md gives the command and its properties.
package com.cleversolutions.ads.android.vastplayer

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import bidserver.BidServer
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.optimal.CASOptimal
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The vast property names a VAST file to serve; without it the bundled sample is used, and
        // a path that cannot be read makes the run throw.
        val vast = System.getProperty("vast")?.let { File(it).readText() } ?: BidServer.sample()
        // Only the exact value rewarded picks a rewarded ad; anything else, or no property, gives
        // an interstitial.
        val type = if (System.getProperty("type") == "rewarded") AdType.Rewarded else AdType.Interstitial
        // The price property defaults to 1.5 and must parse as a double; use stops the server even
        // when a step below throws.
        BidServer("VAST", vast, System.getProperty("price", "1.5").toDouble()).use { server ->
            val host = Host(server)
            val agent = host.agent(type)
            agent.requestAd()
            val loaded = host.await("onAdLoaded", "onAdFailedToLoad").startsWith("onAdLoaded")
            println("Bid URL received: ${server.lastUri}")
            if (loaded) {
                val activity = host.show(agent).get()
                val bridge = InterstitialBridge.shownBridge!!
                val player = shadowOf(bridge.adPlayer)
                println("Video path: ${player.videoPath}")
                bridge.adUIContainer.performClick()
                // Robolectric plays no media, so the player's completion listener is called by
                // hand to end the ad, and the close awaited next follows from it.
                player.onCompletionListener.onCompletion(MediaPlayer())
                host.await("onAdClosed")
                println("Player activity finished: ${activity.isFinishing}")
            }
        }
        println("CASOptimal.SOLUTION_VERSION: ${CASOptimal.SOLUTION_VERSION}")
    }
}

/** The host's part, as the mediation SDK joins the adapter; the tests use it too. */
class Host(
    val server: BidServer,
    val info: MediationInfo = MediationInfo(false, JSONObject().put("inter_url", server.url).put("reward_url", server.url))
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val provider = VASTProvider().apply { contextService = ContextService(activity) }
    /**
     * A copy-on-write list, since events can be added from another thread while await scans it.
     */
    val events = CopyOnWriteArrayList<String>()

    /** Registers and starts the adapter, then creates its agent for that ad type. */
    fun agent(type: AdType = AdType.Interstitial): MediationAgent {
        MediationAdapter.register(provider)
        provider.prepareSettings(info)
        provider.initMain()
        return provider.createAgent(type, info, "manager-1").apply {
            // The listener is set only after createAgent returns, so any event sent while the
            // agent is built is not recorded.
            listener = {
                events.add(it)
                println("Agent: $it")
            }
        }
    }

    /** Runs the main looper until an event starts with one of the prefixes, and returns that event. */
    fun await(vararg prefixes: String): String {
        // Up to 400 rounds of idling the main looper and sleeping 25 ms, about 10 s in all. The
        // whole list is searched each round, so a stale match wins, which is why several tests
        // clear events first.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            events.firstOrNull { event -> prefixes.any { event.startsWith(it) } }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("None of ${prefixes.toList()} in $events")
    }

    /** Shows the loaded ad and opens the AdPlayerActivity that it started. */
    fun show(agent: MediationAgent) = agent.showAd().let {
        // Robolectric only records the intent that showAd started from the host activity, so the
        // player activity is built from it here and taken through setup.
        Robolectric.buildActivity(AdPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }
}
