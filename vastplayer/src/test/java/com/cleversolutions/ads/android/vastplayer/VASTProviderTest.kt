/*
 * Tests what VASTProvider reports and refuses, and the URL that an agent builds and posts to. The
 * fixture serves empty markup, so every load fails after the request is recorded. url reads the
 * private sourceURL by reflection and breaks if that field is renamed.
 */
package com.cleversolutions.ads.android.vastplayer

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VASTProviderTest : AgentFixture("", 1.0) {
    private fun url(agent: MediationAgent) =
        OwnFactoryAgent::class.java.getDeclaredField("sourceURL").apply { isAccessible = true }.get(agent) as String

    @Test
    fun startsWithoutBanner() {
        assertEquals("1.3.0", host.provider.getVersionAndVerify())
        assertEquals("", host.provider.getRequiredVersion())
        assertTrue(host.provider.isInitialized)
        assertEquals("Not supported", assertThrows(Exception::class.java) { host.provider.initBanner(host.info) }.message)
    }

    @Test
    fun agentPostsHostRequestToBidUrl() {
        agent.requestAd()
        host.await("onAdFailedToLoad")
        // The screen and device values come from Robolectric's emulated device, so another device
        // configuration changes this string.
        assertEquals(
            "/bid?source=own&h=470&w=320&ppi=160&pxratio=1.00&os=Android&osv=15&hwm=robolectric&hwv=robolectric" +
                "&instl=1&skip=1&appId=manager-1", server.lastUri
        )
        // The body is the host's bid request for an interstitial, exactly as getBiddingRequest
        // builds it.
        assertEquals(host.provider.getBiddingRequest(host.info.readSettings(), AdType.Interstitial).toString(), server.lastBody)
    }

    @Test
    fun urlComesFromSettingsAppIdOrDemo() {
        val host = Host(server, MediationInfo(false, JSONObject()))
        assertEquals("Empty URL", assertThrows(Exception::class.java) { host.agent() }.message)
        host.provider.appID = "app.example/bid"
        // When the settings give no URL, appID is used as an https address.
        assertTrue(url(host.agent()).startsWith("https://app.example/bid?source=own&"))
        host.provider.isDemoAdMode = true
        // Demo ad mode appends test=1, and a rewarded agent sends skip=0.
        assertTrue(url(host.agent(AdType.Rewarded)).endsWith("&instl=1&skip=0&test=1"))
        val demo = Host(server, MediationInfo(true, JSONObject().put("inter_url", server.url)))
        // A demo MediationInfo uses a fixed demo address even though it carries an inter_url.
        assertTrue(url(demo.agent()).startsWith("https://rtb.vast.example/demo?source=own&"))
    }
}
