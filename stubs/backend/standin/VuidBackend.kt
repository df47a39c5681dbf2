// Stand-in for the VUID backend, which can't be had here: a small HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver) for the tests and the example. It checks each request's x-tr-signature with
// the test key, signs users in, swaps and ends tokens, and keeps the reports it is sent.
package standin

import app.data.KeyConfig
import app.vuid.data.VuidUrls
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class VuidBackend(vararg appIds: String) : AutoCloseable {
    class Session(val login: JsonObject, val vuid: String, val suid: String)
    class Report(val endpoint: String, val token: String, val body: JsonObject)

    private val appIds = appIds.toSet()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    /** Signed-in sessions by their vuidToken. */
    val sessions = ConcurrentHashMap<String, Session>()
    val reports = CopyOnWriteArrayList<Report>()
    /** Requests received, by endpoint (the url's last segment). */
    val requests = ConcurrentHashMap<String, AtomicInteger>()
    /** While set, each request waits until it is counted down before it is answered. */
    @Volatile var gate: CountDownLatch? = null

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** Points the SDK's endpoints at this server. */
    fun pointSdkHere() = apply {
        VuidUrls.federatedLoginUrl = baseUrl + "federatedLogin"
        VuidUrls.refreshTokenUrl = baseUrl + "refreshVuidToken"
        VuidUrls.logoutUrl = baseUrl + "loginOut"
        VuidUrls.gameTryingUrl = baseUrl + "gameTrying"
        VuidUrls.actionFinishedUrl = baseUrl + "actionFinished"
    }

    fun count(endpoint: String) = requests[endpoint]?.get() ?: 0

    private fun handle(exchange: HttpExchange) {
        gate?.await()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val endpoint = exchange.requestURI.path.substringAfterLast('/')
        requests.computeIfAbsent(endpoint) { AtomicInteger() }.incrementAndGet()
        val signature = exchange.requestHeaders.getFirst("x-tr-signature") ?: ""
        val timestamp = signature.substringBefore(':').toLongOrNull()
        // The SDK signs no Accept value of its own, so the gateway checks the signature with "".
        val expected = timestamp?.let {
            KeyConfig.sign(
                exchange.requestMethod, "", exchange.requestHeaders.getFirst("Content-Type") ?: "",
                exchange.requestURI.toString(), body, it, KeyConfig.TEST_SIGN_KEY
            )
        }
        if (expected != signature) {
            return answer(exchange, 401, mapOf("error_code" to "GW.4401", "error_message" to "signature mismatch"))
        }
        val json = JsonParser.parseString(body).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
        val accessToken = exchange.requestHeaders.getFirst("access-token") ?: ""
        when (endpoint) {
            "federatedLogin" -> {
                val appId = json.get("bindingAppId")?.asString
                if (appId !in appIds) return refuse(exchange, 403, "unknown app id $appId")
                val wuid = json.get("wuid")?.asString ?: ""
                val session = Session(json, UUID.nameUUIDFromBytes("$appId/$wuid".toByteArray()).toString(),
                    UUID.randomUUID().toString())
                val token = UUID.randomUUID().toString()
                sessions[token] = session
                ok(exchange, mapOf("vuidToken" to token, "vuid" to session.vuid, "suid" to session.suid))
            }
            "refreshVuidToken" -> {
                val session = sessions.remove(json.get("vuidToken")?.asString ?: "")
                    ?: return refuse(exchange, 401, "unknown vuidToken")
                val token = UUID.randomUUID().toString()
                sessions[token] = session
                ok(exchange, mapOf("newVuidToken" to token))
            }
            "loginOut" -> {
                sessions.remove(accessToken) ?: return refuse(exchange, 401, "unknown access-token")
                ok(exchange, null)
            }
            "gameTrying", "actionFinished" -> {
                if (!sessions.containsKey(accessToken)) return refuse(exchange, 401, "unknown access-token")
                reports.add(Report(endpoint, accessToken, json))
                ok(exchange, null)
            }
            else -> refuse(exchange, 404, "no such endpoint $endpoint")
        }
    }

    private fun ok(exchange: HttpExchange, data: Any?) =
        answer(exchange, 200, mapOf("code" to 200, "data" to data, "message" to "ok"))

    private fun refuse(exchange: HttpExchange, status: Int, message: String) =
        answer(exchange, status, mapOf("code" to status, "message" to message))

    private fun answer(exchange: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = Gson().toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
