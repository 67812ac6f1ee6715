// Stand-in for the mediation SDK that loads this adapter as a plug-in (the SDK is the maker's own, not to
// be had): just what the adapter calls and what the example needs to play the host. See README.md.
package com.cleversolutions.ads.mediation

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler
import org.json.JSONObject

class ContextService(val activity: Activity)

class MediationInfo(val isDemo: Boolean, private val settings: JSONObject) {
    fun readSettings() = JSONObject(settings.toString())
}

class AdSettings {
    var consent: Boolean? = null
    var isTaggedForChildren: Boolean? = null
    var doNotSell: Boolean? = null
    var debugMode = false
}

interface MediationBridge {
    fun requestAd(bid: String?)
    fun showAd()
    fun disposeAd()
}

abstract class MediationAdapter(val net: String) {
    var appID = ""
    lateinit var contextService: ContextService
    var isDemoAdMode = false
    var isInitialized = false
        internal set
    internal var isInitStarted = false
    internal val waiting = ArrayList<MediationAgent>()

    abstract fun getVersionAndVerify(): String
    abstract fun getRequiredVersion(): String
    abstract fun prepareSettings(info: MediationInfo)
    abstract fun initMain()
    abstract fun initBanner(info: MediationInfo): MediationBannerAgent
    abstract fun initInterstitial(info: MediationInfo): MediationAgent
    abstract fun initRewarded(info: MediationInfo): MediationAgent
    abstract fun initInterstitialBidding(agent: MediationAgent, settings: JSONObject?): MediationBridge
    abstract fun initRewardedBidding(agent: MediationAgent, settings: JSONObject?): MediationBridge

    /** The host's bid body for that ad type: the type, and this network's settings under its name. */
    fun getBiddingRequest(settings: JSONObject, type: AdType): JSONObject =
        JSONObject().put("adType", type.name).put(net, settings)

    /** Marks the network ready (or not) and lets the agents waiting in initNetwork go on. */
    fun onInitialized(success: Boolean, error: String) {
        isInitialized = success
        val agents = waiting.toList()
        waiting.clear()
        for (agent in agents) {
            if (success) agent.onMediationInitialized(this) else agent.onAdFailedToLoad(error)
        }
    }

    /** The host's part: creates the agent for that ad type and hands it what the host holds. */
    fun createAgent(type: AdType, info: MediationInfo, managerID: String): MediationAgent =
        (if (type == AdType.Rewarded) initRewarded(info) else initInterstitial(info)).also {
            it.type = type
            it.managerID = managerID
            it.contextService = contextService
        }

    companion object {
        val registered = HashMap<String, MediationAdapter>()

        fun register(adapter: MediationAdapter) {
            registered[adapter.net] = adapter
        }
    }
}

abstract class MediationAgent {
    var managerID = ""
    var type = AdType.Interstitial
    var adSettings = AdSettings()
    lateinit var contextService: ContextService
    /** Set by the host: hears each callback, e.g. "onAdFetched 1.5" or "onAdFailedToLoad No Fill". */
    var listener: ((String) -> Unit)? = null
    private var isRtb = false
    private var isCached = false

    fun setRtbMode(rtb: Boolean) {
        isRtb = rtb
    }

    abstract fun getVersionInfo(): String
    abstract fun requestAd()
    abstract fun showAd()
    abstract fun onMediationInitialized(wrapper: MediationAdapter)

    open fun isAdCached() = isCached

    /** The adapter registered under net makes the bridge for this agent's ad type; null when none is. */
    fun getBiddingBridge(net: String, settings: JSONObject?): MediationBridge? {
        val adapter = MediationAdapter.registered[net] ?: return null
        return if (type == AdType.Rewarded) adapter.initRewardedBidding(this, settings)
        else adapter.initInterstitialBidding(this, settings)
    }

    /** Initializes that network once; onMediationInitialized follows when it is ready. */
    fun initNetwork(net: String) {
        val adapter = MediationAdapter.registered[net] ?: return onAdFailedToLoad("Not found $net")
        if (adapter.isInitialized) return onMediationInitialized(adapter)
        adapter.waiting.add(this)
        if (!adapter.isInitStarted) {
            adapter.isInitStarted = true
            adapter.initMain()
        }
    }

    /** The only bidder wins, so the host asks it to load at once. */
    fun onAdFetched(price: Double) {
        notify("onAdFetched $price")
        if (isRtb) CASHandler.main { requestAd() }
    }

    open fun onAdLoaded() {
        isCached = true
        notify("onAdLoaded")
    }

    open fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        isCached = false
        notify("onAdFailedToLoad $message")
    }

    fun onAdShown() {
        isCached = false
        notify("onAdShown")
    }

    fun onAdClicked() = notify("onAdClicked")

    fun onAdCompleted() = notify("onAdCompleted")

    open fun onAdClosed() {
        isCached = false
        notify("onAdClosed")
    }

    fun showFailed(message: String, code: Int) {
        isCached = false
        notify("showFailed $message $code")
    }

    open fun onExpiring() {
        isCached = false
        notify("onExpiring")
    }

    fun log(message: String) = println("[$managerID] $message")

    fun warning(message: String) = System.err.println("[$managerID] Warning: $message")

    private fun notify(event: String) {
        listener?.invoke(event)
    }
}

abstract class MediationBannerAgent : MediationAgent()
