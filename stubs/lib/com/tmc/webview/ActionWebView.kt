// Stand-in for the com.tmc.webview library's WebView, which can't be had here: a plain WebView that
// takes the JavaScript bridge and the client set before it is created.
package com.tmc.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class ActionWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        jsHelper?.let { (name, bridge) -> addJavascriptInterface(bridge, name) }
        client?.let { webViewClient = it }
    }

    companion object {
        private var jsHelper: Pair<String, Any>? = null
        private var client: WebViewClient? = null

        fun setDebug(debug: Boolean) = setWebContentsDebuggingEnabled(debug)

        fun setJsHelper(name: String, bridge: Any) {
            jsHelper = name to bridge
        }

        fun setClient(webViewClient: WebViewClient) {
            client = webViewClient
        }
    }
}
