// Stand-in for the bid server at inter_url / reward_url (not to be had): a small HTTP server on 127.0.0.1
// that answers each POST with the dsp name, VAST markup and price that it was given. See README.md.
package bidserver

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

class BidServer(var dspName: String?, var markup: String, var price: Double) : AutoCloseable {
    /** Another status than 200 is sent with no body. */
    var status = 200

    /** When set, sent as it is in place of the bid. */
    var rawBody: String? = null

    /** The path and query, and the body, of the last request. */
    @Volatile var lastUri: String? = null
    @Volatile var lastBody: String? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            lastUri = exchange.requestURI.toString()
            lastBody = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = rawBody ?: if (markup.isBlank()) null
            else JSONObject().put("dspName", dspName).put("response", markup).put("price", price).toString()
            when {
                status != 200 -> exchange.sendResponseHeaders(status, -1)
                body == null -> exchange.sendResponseHeaders(204, -1)
                else -> {
                    val bytes = body.toByteArray()
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
            }
            exchange.close()
        }
        start()
    }

    /** The URL to set as inter_url / reward_url. */
    val url = "http://127.0.0.1:${server.address.port}/bid"

    override fun close() = server.stop(0)

    companion object {
        /** The sample VAST that ships beside this server. */
        fun sample() = BidServer::class.java.getResource("sample-vast.xml")!!.readText()
    }
}
