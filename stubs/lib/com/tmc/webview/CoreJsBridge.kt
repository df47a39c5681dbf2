// Stand-in for the com.tmc.webview library's bridge base (see ActionWebView.kt): the two calls
// every page's bridge answers.
package com.tmc.webview

import android.webkit.JavascriptInterface

abstract class CoreJsBridge {
    @JavascriptInterface
    abstract fun getSystemInfo(): String?

    @JavascriptInterface
    abstract fun goBack()
}
