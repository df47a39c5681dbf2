/*
 * Exposes host and SDK state to page JavaScript through @JavascriptInterface methods on a
 * CoreJsBridge subclass. Each getter reads the shared VuidManager or VuidUrls state at the moment
 * it is called. Bridge calls arrive off the main thread, so the one method that triggers host UI
 * posts its work to the UI thread.
 */
package com.cloud.tmc.vuid.listener

import android.webkit.JavascriptInterface
import app.vuid.VuidManager
import app.vuid.data.VuidUrls
import com.cloud.tmc.vuid.util.ThreadUtils
import com.cloud.tmc.vuid.util.getAppLanguage
import com.tmc.webview.CoreJsBridge

abstract class ActionJsHelper : CoreJsBridge() {

    @JavascriptInterface
    fun getLanguage(): String? {
        return getAppLanguage(VuidManager.APPLICATION)
    }

    @JavascriptInterface
    fun getGaid(): String? {
        return VuidUrls.gaid
    }

    @JavascriptInterface
    fun getVuid(): String? {
        return VuidManager.getVuid()
    }

    @JavascriptInterface
    fun getCountryCode(): String? {
        // A missing country code or schema URL reaches JavaScript as an empty string, not null.
        return VuidManager.countryCode ?: ""
    }

    @JavascriptInterface
    fun getSchemaUrl(): String? {
        return VuidManager.schemaUrl ?: ""
    }

    @JavascriptInterface
    fun isCheckHostLogined(): Boolean? {
        // Without a login listener the host is treated as logged in
        if (VuidManager.jumpLoginListener != null) {
            return VuidManager.hostLogined
        }
        return true
    }

    @JavascriptInterface
    fun jumpHostLogin() {
        // The login listener may open host UI, so it runs on the UI thread. With no listener set,
        // nothing happens.
        ThreadUtils.runOnUiThread {
            VuidManager.jumpLoginListener?.jumpLogin()
        }
    }

    @JavascriptInterface
    fun getSDKVersionNum(): String? {
        return "10351"
    }

    @JavascriptInterface
    fun getAppVersion(): String? {
        //sdk版本号
        return "1.0.3.5.1"
    }

    @JavascriptInterface
    fun getSuid(): String? {
        // Fall back to the last stored SUID when none is cached in memory
        return if (VuidManager.suid.isNullOrEmpty()) {
            VuidManager.storage.getString("vtoken_suid", "")
        } else VuidManager.suid
    }
}
