/*
 * Builds the request URL for VAST interstitial and rewarded ads and hands it to an agent inside
 * the mediation framework. Settings come from the mediation info, or from a fixed demo set when
 * the info is in demo mode. buildURL takes the placement URL, falls back to appID, and adds screen
 * size, pixel density, OS and hardware details, plus the advertising ID when it is allowed.
 * Banners are not supported.
 */
package com.cleversolutions.ads.android.vastplayer

import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONObject
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class VASTProvider : MediationAdapter("VAST") {

    override fun getVersionAndVerify() = "1.3.0"
    override fun getRequiredVersion(): String = ""

    override fun prepareSettings(info: MediationInfo) {
        val settings = if (info.isDemo) getDemoSettings() else info.readSettings()
        // Bidding requests for both full-screen types are made here from the same settings that
        // the init methods read later.
        getBiddingRequest(settings, AdType.Interstitial)
        getBiddingRequest(settings, AdType.Rewarded)
    }

    override fun initMain() {
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Any banner request fails with this exception.
        throw Exception("Not supported")
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val settings = if (info.isDemo) getDemoSettings() else info.readSettings()
        val placement = settings.optString("inter_url")
        // Interstitials pass skip=true, so the URL carries skip=1. Rewarded ads pass false and get
        // skip=0.
        return OwnFactoryAgent(buildURL(placement, true), getBiddingRequest(settings, AdType.Interstitial))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val settings = if (info.isDemo) getDemoSettings() else info.readSettings()
        val placement = settings.optString("reward_url")
        return OwnFactoryAgent(buildURL(placement, false), getBiddingRequest(settings, AdType.Rewarded))
    }

    /**
     * Both bidding paths wrap the given agent in the same InterstitialBridge type.
     */
    override fun initInterstitialBidding(agent: MediationAgent, settings: JSONObject?) = InterstitialBridge(agent)
    override fun initRewardedBidding(agent: MediationAgent, settings: JSONObject?) = InterstitialBridge(agent)

    private fun getDemoSettings(): JSONObject {
        val result = JSONObject()
        result.put("inter_url", "rtb.vast.example/demo")
        result.put("reward_url", "rtb.vast.example/demo")
        result.put("AppId_AdColony", "YOUR_ADCOLONY_APP_ID")
        result.put("inter_AdColony", "YOUR_ADCOLONY_INTER_ZONE_ID")
        result.put("reward_AdColony", "YOUR_ADCOLONY_REWARD_ZONE_ID")
        return result
    }

    private fun buildURL(placement: String, skip: Boolean): String {
        // An empty placement falls back to appID. If both are empty, the exception reaches
        // initInterstitial or initRewarded.
        val root = if (placement.isEmpty()) {
            if (appID.isEmpty()) {
                throw Exception("Empty URL")
            } else appID
        } else placement

        val context = contextService.activity
        val resources = context.resources
        val metrics = resources.displayMetrics
        val widthPixels = metrics.widthPixels
        val heightPixels = metrics.heightPixels
        // The h and w parameters come from the resource metrics. PPI is computed from the default
        // display's metrics, which are filled in separately here.
        val dm = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(dm)

        // Example: 1080x1920 at xdpi = ydpi = 400 gives 2.7² + 4.8² = 30.33, about 5.51 inches.
        // The diagonal is √4852800, about 2202.9 px, so the PPI is 400.
        val x = (dm.widthPixels.toDouble() / dm.xdpi).pow(2)
        val y = (dm.heightPixels.toDouble() / dm.ydpi).pow(2)
        val screenInches = sqrt(x + y) // Get Screen Size in Inches
        val diagonalPixels = sqrt((dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels).toDouble()) // Get diagonal in Pixels
        val screenPPI = (diagonalPixels / screenInches).roundToInt() // Get PPI

        val urlBuilder = (if (root.startsWith("http")) Uri.parse(root) else Uri.parse("https://$root")).buildUpon()
            .appendQueryParameter("source", "own")
            .appendQueryParameter("h", heightPixels.toString())
            .appendQueryParameter("w", widthPixels.toString())
            .appendQueryParameter("ppi", screenPPI.toString())
            .appendQueryParameter("pxratio", String.format(Locale.US, "%.2f", metrics.density))
            .appendQueryParameter("os", "Android")
            .appendQueryParameter("osv", Build.VERSION.RELEASE)
            .appendQueryParameter("hwm", Build.MANUFACTURER)
            .appendQueryParameter("hwv", Build.MODEL)
            .appendQueryParameter("instl", "1")
            .appendQueryParameter("skip", if (skip) "1" else "0")

        // Any failure, including a missing Play services library, is only logged, and the URL is
        // built without ifa.
        try {
            val adsIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (!adsIdInfo.isLimitAdTrackingEnabled) {
                urlBuilder.appendQueryParameter("ifa", adsIdInfo.id)
            }
        } catch (e: Throwable) {
            Log.w("CAS", "VAST getAdvertisingIdInfo", e)
        }
        // Demo ad mode marks the request with test=1.
        if (isDemoAdMode) {
            urlBuilder.appendQueryParameter("test", "1")
        }
        return urlBuilder.build().toString()
    }
}
