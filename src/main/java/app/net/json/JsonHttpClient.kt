/*
 * Sends JSON POST requests: the body is serialized with Gson, signed through KeyConfig, and sent
 * with 15-second connect and read timeouts. The request also carries a signature header, a
 * timezone header, an optional language header and any caller-supplied headers. Each result goes
 * to the caller's StringCallback through a wrapping callback, which forwards successes unchanged
 * and always forwards failures after an optional parse of the failure body. A throwable raised
 * while building or starting the request is logged and reported as a failure with id 10000 and an
 * empty body. The resolved timezone is cached in DefaultConfig.timezone, so later calls skip the
 * lookup.
 */
package app.net.json

import android.os.Build
import android.text.TextUtils
import app.data.KeyConfig
import app.data.FailureResponse
import app.data.ServerTime
import app.util.DefaultConfig
import app.util.Logger
import com.google.gson.Gson
import com.transsion.http.HttpClient
import com.transsion.http.impl.StringCallback
import crypto.callback.AesGcmCipher
import java.util.TimeZone

class JsonHttpClient {
    @JvmField
    var debugEnabled = true
    @JvmField
    var acceptLanguage: String = ""

    fun postJson(
        url: String,
        headers: Map<String, String>?,
        queryParams: Map<String, String>?,
        body: Any?,
        callback: StringCallback
    ) {
        try {
            val json = Gson().toJson(body)

            KeyConfig.debugEnabled = debugEnabled
            // The same json string is signed here and set as the request content below, so
            // changing one without the other would make them differ.
            val signature = KeyConfig.sign(
                "post", "", "application/json", url, json
            )

            val builder = HttpClient.postJson()
                .log(false)
                .sslSocketFactory(null)
                .content(json)
                .connectTimeout(15000)
                .readTimeout(15000)
                .addHeader("x-tr-signature", signature)
                .url(url)

            // Timezone header
            builder.addHeader("Accept-Timezone", getTimezone())

            // App info headers (currently empty strings)
            val appName: String = ""
            val appVersion: String = ""
            if (!TextUtils.isEmpty(appName)) {
                builder.addHeader("appName", appName)
            }
            if (!TextUtils.isEmpty(appVersion)) {
                builder.addHeader("appVersion", appVersion)
            }

            // Language header if configured
            if (!TextUtils.isEmpty(acceptLanguage)) {
                builder.addHeader("Accept-Language", acceptLanguage)
            }

            // Country header (currently empty)
            val country: String? = ""
            if (!TextUtils.isEmpty(country)) {
                builder.addHeader("Accept-Country", country)
            }

            // Custom headers
            if (headers != null && headers.isNotEmpty()) {
                // Caller headers are added last; a null or empty map adds nothing.
                for ((key, value) in headers) {
                    builder.addHeader(key, value)
                }
            }

            val request = builder.build()
            request.execute(object : StringCallback(true) {
                override fun onSuccess(requestId: Int, response: String?) {
                    callback.onSuccess(requestId, response)
                }

                override fun onFailure(requestId: Int, data: String?, throwable: Throwable?) {
                    // The body is parsed only when the request id is 500 or the body is non-empty.
                    // A parse exception is only logged, and the caller's onFailure still runs
                    // afterwards in every case.
                    if (requestId == 500 || !TextUtils.isEmpty(data)) {
                        val gson = Gson()
                        try {
                            Logger.debug("response$data")
                            val responseData: FailureResponse = gson.fromJson(
                                data, FailureResponse::class.java
                            )
                            if ("GW.4410".equals(null)) {
                                Logger.debug("verify sign failed, retrying update time")
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    val serverTime: ServerTime = gson.fromJson(
                                        AesGcmCipher.decrypt(null), ServerTime::class.java
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            Logger.logException(e)
                        }
                    }
                    callback.onFailure(requestId, data, throwable)
                }
            })
        } catch (e: Throwable) {
            Logger.logException(e)
            // 10000 is the id reported for any throwable caught while building the request or
            // starting its execution.
            callback.onFailure(
                10000,
                "", e
            )
        }
    }

    /**
     * Tries three sources in order: the cached DefaultConfig.timezone, then the default TimeZone
     * id (for example "Asia/Kolkata"), then its short display name. The first non-empty value is
     * cached and returned. If all are empty, the cache is set to "" and "unknown" is returned, so
     * the lookup runs again on the next call.
     */
    private fun getTimezone(): String {
        var zone: String? = DefaultConfig.timezone
        if (!TextUtils.isEmpty(zone)) {
            return zone!!
        }
        val timeZone = TimeZone.getDefault()
        zone = timeZone.id
        if (!TextUtils.isEmpty(zone)) {
            DefaultConfig.timezone = zone
            return zone!!
        }
        zone = timeZone.getDisplayName(false, TimeZone.SHORT)
        if (!TextUtils.isEmpty(zone)) {
            DefaultConfig.timezone = zone
            return zone!!
        }
        DefaultConfig.timezone = ""
        return "unknown"
    }

    /**
     * Shared instance, so debugEnabled and acceptLanguage set on it apply to every later postJson
     * call made through it.
     */
    object Holder {
        val INSTANCE: JsonHttpClient = JsonHttpClient()
    }
}
