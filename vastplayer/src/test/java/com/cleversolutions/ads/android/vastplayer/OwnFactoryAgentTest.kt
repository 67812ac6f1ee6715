/*
 * Tests the agent's bid fetch against the local bid server: the reported price, the query it
 * sends, a single load of a won bid, each kind of bad answer, the optional privacy flags, an
 * unknown DSP and expiry. JUnit makes a new instance for each test, so AgentFixture gives every
 * test its own server, host and interstitial agent, and closes the server afterwards. fetch clears
 * the events first, since Host.await returns the first matching event ever recorded.
 */
package com.cleversolutions.ads.android.vastplayer

import bidserver.BidServer
import com.cleversolutions.basement.CASHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

/** An agent made by the host, with the bid server stand-in answering the markup and price given. */
abstract class AgentFixture(markup: String, price: Double) {
    val server = BidServer("VAST", markup, price)
    val host = Host(server)
    val agent = host.agent()

    @After
    fun close() = server.close()
}

@RunWith(RobolectricTestRunner::class)
class OwnFactoryAgentTest : AgentFixture(BidServer.sample(), 2.5) {
    private fun fetch(): String {
        host.events.clear()
        agent.requestAd()
        return host.await("onAdFetched", "onAdFailedToLoad")
    }

    @Test
    fun fetchesPricedBid() {
        assertEquals("onAdFetched 2.5", fetch())
        assertTrue(server.lastUri!!.endsWith("&skip=1&appId=manager-1"))
    }

    @Test
    fun loadsWonBidOnce() {
        agent.requestAd()
        agent.requestAd()
        // The IO thread runs in turn: once this has run, each fetch asked for has ended.
        CountDownLatch(1).apply { CASHandler.postIO(0) { countDown() } }.await()
        host.await("onAdLoaded")
        assertTrue(agent.isAdCached())
        // Two requests still give a single fetch event and a single load.
        assertEquals(listOf("onAdFetched 2.5", "onAdLoaded"), host.events)
    }

    @Test
    fun badAnswersFailTheLoad() {
        // Blank markup makes the server answer 204, read as No Fill; a blank body reads as an
        // empty document, and a broken one fails inside the Gson parser.
        server.markup = ""
        assertEquals("onAdFailedToLoad No Fill", fetch())
        server.status = 500
        assertEquals("onAdFailedToLoad Error code: 500", fetch())
        server.status = 200
        server.rawBody = " "
        assertEquals("onAdFailedToLoad Empty document", fetch())
        server.rawBody = "{"
        assertTrue(fetch().startsWith("onAdFailedToLoad com.google.gson"))
        server.rawBody = null
        server.markup = BidServer.sample()
        // Putting a null dspName drops the key from the JSON, so the bid is rejected as empty,
        // like a negative price; a price of exactly 0 is still accepted.
        server.dspName = null
        assertEquals("onAdFailedToLoad Response is empty", fetch())
        server.dspName = "VAST"
        server.price = -0.1
        assertEquals("onAdFailedToLoad Response is empty", fetch())
        server.price = 0.0
        assertEquals("onAdFetched 0.0", fetch())
    }

    @Test
    fun flagsAreAddedOnlyWhenSet() {
        server.markup = ""
        fetch()
        assertTrue(server.lastUri!!.endsWith("&appId=manager-1"))
        // Each flag is added only once it is set, in the order consent, child, doNotSell, as 1 or
        // 0.
        agent.adSettings.consent = true
        agent.adSettings.isTaggedForChildren = false
        agent.adSettings.doNotSell = true
        fetch()
        assertTrue(server.lastUri!!.endsWith("&appId=manager-1&consent=1&child=0&doNotSell=1"))
    }

    @Test
    fun dspWithoutAdapterFails() {
        server.dspName = "AdColony"
        agent.requestAd()
        assertEquals("onAdFailedToLoad Loaded AdColony but adapter not found", host.await("onAdLoaded", "onAdFailedToLoad"))
    }

    @Test
    fun expiryDropsTheBid() {
        agent.requestAd()
        repeat(1000) { if (host.events.isEmpty()) Thread.sleep(10) }
        // Fetched: its load waits on the main looper.
        agent.onExpiring()
        host.events.clear()
        // After expiry the next event is a fresh onAdFetched rather than onAdLoaded, so the
        // dropped bid is never loaded.
        assertEquals("onAdFetched 2.5", host.await("onAdFetched", "onAdLoaded"))
    }
}
