/*
 * Holds the bid reply that Gson fills from the server's JSON.
 */
package com.cleversolutions.ads.android.vastplayer

class ServerResponse(
    var dspName: String?,
    var response: String?,
    var price: Double
)
