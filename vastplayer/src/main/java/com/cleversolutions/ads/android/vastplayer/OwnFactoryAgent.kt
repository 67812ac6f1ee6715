/*
 * Fetches a bid over HTTP, then hands loading and display to a mediation bridge over two passes
 * through requestAd. With no stored response, requestAd posts this object to CASHandler.postIO,
 * whose invoke runs fetchServerResponse; a valid reply is stored and its price reported through
 * onAdFetched. The next requestAd builds a bidding bridge for the chosen network, and
 * onMediationInitialized passes it the stored payload. The isLoadStarted flag blocks overlapping
 * loads.
 */
package com.cleversolutions.ads.android.vastplayer

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBridge
import com.cleversolutions.basement.CASHandler
import com.google.gson.Gson
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class OwnFactoryAgent(
    private val sourceURL: String,
    private val requestBody: JSONObject
) : MediationAgent(), () -> Unit {

    init {
        setRtbMode(true)
    }

    private var bridge: MediationBridge? = null
    private var response: ServerResponse? = null
    private val isLoadStarted = AtomicBoolean(false)

    override fun getVersionInfo(): String {
        return VERSION
    }

    override fun requestAd() {
        // getAndSet returns the old value, so calls made during a fetch or a bridge load return at
        // once; the flag is cleared after a successful fetch, in onAdFailedToLoad and in
        // onAdLoaded.
        if (isLoadStarted.getAndSet(true)) return
        val res = response
        if (res == null) {
            CASHandler.postIO(0L, this)
            return
        }
        // Only the exact dspName "AdColony" selects that adapter; any other name goes to "VAST".
        val adUnitName = if (res.dspName == "AdColony") {
            "AdColony"
        } else {
            "VAST"
        }
        val newBridge = getBiddingBridge(adUnitName, requestBody.optJSONObject(adUnitName))
        if (newBridge == null) {
            onAdFailedToLoad("Loaded $adUnitName but adapter not found")
            return
        }
        bridge = newBridge
        initNetwork(adUnitName)
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        bridge ?: return
        val res = response ?: return
        val adUnitName = if (res.dspName == "AdColony") {
            "AdColony"
        } else {
            "VAST"
        }
        // Callbacks for other networks are ignored, so the payload goes only to the adapter chosen
        // in requestAd.
        if (wrapper.net == adUnitName) {
            log("Begin Request ${adUnitName} network")
            // Begin request ad for Server response
            bridge?.requestAd(res.response)
            // Clearing the response makes delivery one-shot and means the next requestAd fetches
            // again; the bridge is kept for show and close.
            response = null
        }
    }

    private fun fetchServerResponse() {
        log("Begin fetch Server Response")
        try {
            // Parameters are appended with '&', so sourceURL must already hold a query; for
            // example, consent true and doNotSell false give
            // sourceURL&appId=<managerID>&consent=1&doNotSell=0, and unset flags are left out.
            var finalUrl: String = sourceURL + "&appId=" + managerID
            adSettings.consent?.let {
                finalUrl += "&consent=" + if (it) '1' else '0'
            }
            adSettings.isTaggedForChildren?.let {
                finalUrl += "&child=" + if (it) '1' else '0'
            }
            adSettings.doNotSell?.let {
                finalUrl += "&doNotSell=" + if (it) '1' else '0'
            }
            log("Request: $finalUrl")
            with(URL(finalUrl).openConnection() as HttpURLConnection) {
                try {
                    connectTimeout = 30000
                    readTimeout = 30000
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    addRequestProperty("Accept-Language", Locale.getDefault().language)
                    doOutput = true
                    val strBody = requestBody.toString()

                    // send the Json raw data to the server
                    val wr = OutputStreamWriter(outputStream)
                    log("With body: $strBody")
                    wr.write(strBody)
                    wr.flush()

                    val status = responseCode
                    log("Response code: $status")
                    when (status) {
                        HttpURLConnection.HTTP_OK -> {
                            val builtString = inputStream.use {
                                it.readBytes().toString(Charsets.UTF_8)
                            }.trim()
                            if (builtString.isEmpty()) {
                                onAdFailedToLoad("Empty document")
                                return
                            }
                            builtString.chunked(100).forEach {
                                log(it)
                            }
                            val response = Gson().fromJson(
                                builtString,
                                ServerResponse::class.java
                            )
                            // A price of zero passes; only a missing DSP name or a negative price
                            // fails.
                            if (response.dspName == null || response.price < 0) {
                                onAdFailedToLoad("Response is empty")
                                return
                            }
                            this@OwnFactoryAgent.response = response
                            // Clearing the flag here lets the following requestAd pass the guard
                            // and use the stored response.
                            isLoadStarted.set(false)
                            onAdFetched(response.price)
                            return
                        }
                        HttpURLConnection.HTTP_NO_CONTENT -> onAdFailedToLoad("No Fill")
                        else -> onAdFailedToLoad("Error code: $status")
                    }
                } finally {
                    // Runs on the early returns as well, so the connection is released on every
                    // path.
                    disconnect()
                }
            }
        } catch (error: Throwable) {
            // Any failure, such as a malformed URL, a network error or JSON that Gson cannot map,
            // is reported as a load failure.
            onAdFailedToLoad(error.toString())
        }
    }

    override fun invoke() {
        fetchServerResponse()
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && bridge != null
    }

    override fun showAd() {
        bridge!!.showAd()
    }

    override fun onAdFailedToLoad(message: String?, delay: Float) {
        isLoadStarted.set(false)
        super.onAdFailedToLoad(message, delay)
    }

    override fun onAdLoaded() {
        isLoadStarted.set(false)
        super.onAdLoaded()
    }

    override fun onAdClosed() {
        try {
            // Wrapped so that a failing dispose cannot stop super.onAdClosed from running.
            bridge?.disposeAd()
            bridge = null
        } catch (e: Throwable) {
            warning("Dispose bridge error: $e")
        }
        super.onAdClosed()
    }

    override fun onExpiring() {
        super.onExpiring()
        // Dropping both forces the next requestAd to fetch a fresh response.
        response = null
        bridge = null
    }

    companion object {

        private const val VERSION = "1.3.0"
    }
}
