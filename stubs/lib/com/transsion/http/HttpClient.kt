// Stand-in for the com.transsion.http client library, which can't be had here: only the members
// this SDK calls. It does a real HTTP POST with HttpURLConnection on the calling thread.
package com.transsion.http

import android.util.Log
import com.transsion.http.impl.StringCallback
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

object HttpClient {
    fun postJson(): RequestBuilder = RequestBuilder()
}

class RequestBuilder {
    private var log = false
    private var sslSocketFactory: SSLSocketFactory? = null
    private var content = ""
    private var connectTimeout = 0
    private var readTimeout = 0
    private val headers = LinkedHashMap<String, String>()
    private var url = ""

    fun log(enabled: Boolean) = apply { log = enabled }
    fun sslSocketFactory(factory: SSLSocketFactory?) = apply { sslSocketFactory = factory }
    fun content(json: String) = apply { content = json }
    fun connectTimeout(millis: Int) = apply { connectTimeout = millis }
    fun readTimeout(millis: Int) = apply { readTimeout = millis }
    fun addHeader(name: String, value: String?) = apply { if (value != null) headers[name] = value }
    fun url(address: String) = apply { url = address }
    fun build() = Request(url, content, headers, connectTimeout, readTimeout, sslSocketFactory, log)
}

class Request internal constructor(
    private val url: String,
    private val content: String,
    private val headers: Map<String, String>,
    private val connectTimeout: Int,
    private val readTimeout: Int,
    private val sslSocketFactory: SSLSocketFactory?,
    private val log: Boolean
) {
    /** Any answer of the server goes to onSuccess with its status; a failed exchange to onFailure. */
    fun execute(callback: StringCallback) {
        var code = 0
        val body: String? = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            if (connection is HttpsURLConnection && sslSocketFactory != null) {
                connection.sslSocketFactory = sslSocketFactory
            }
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = connectTimeout
            connection.readTimeout = readTimeout
            connection.setRequestProperty("Content-Type", "application/json")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(content.toByteArray(Charsets.UTF_8)) }
            code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            stream?.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: IOException) {
            if (log) Log.d("HttpClient", "POST $url failed", e)
            callback.onFailure(code, null, e)
            return
        }
        if (log) Log.d("HttpClient", "POST $url -> $code $body")
        callback.onSuccess(code, body)
    }
}
