// Stand-in for the app's server that signs video links (it can't be had here). It answers the
// three calls the app makes: from the given video id, video key or link it computes a manifest URL
// and a license URL, each signed with an HMAC key of its own, and refuses a call that lacks the
// value with HTTP 400. It listens on this machine only.
package signing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SigningServer {
    private val routes = mapOf(
        "/signed-url/video-id" to "videoId",
        "/signed-url/video-key" to "videoKey",
        "/signed-url/link" to "url"
    )

    /** Starts the server on the loopback address; port 0 takes a free port. */
    fun start(port: Int): HttpServer {
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(it, key) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange, key: ByteArray) {
        val name = routes[exchange.requestURI.path]
            ?: return reply(exchange, 404, """{"message":"No such call"}""")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val value = query[name]?.takeIf { it.isNotBlank() }
            ?: return reply(exchange, 400, """{"message":"$name is required"}""")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val signature = mac.doFinal(value.toByteArray()).joinToString("") { "%02x".format(it) }
        val base = "http://${exchange.getRequestHeaders().getFirst("Host")}/drm/${URLEncoder.encode(value, "UTF-8")}"
        reply(
            exchange, 200,
            """{"drmUrls":{"manifestUrl":"$base/manifest.mpd?sig=$signature","licenseUrl":"$base/license?sig=$signature"}}"""
        )
    }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Runs the server until stopped; the port is the first argument, 8090 by default. */
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8090)
        println("Signing server stand-in on http://localhost:${server.address.port}/")
    }
}
