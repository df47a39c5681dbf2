// Stand-in for the com.tmc.webview library's client (see ActionWebView.kt): WebViewClient's own
// behaviour, for the page of the given activity.
package com.tmc.webview

import android.app.Activity
import android.webkit.WebViewClient

open class ActionWebViewClient(val host: Activity) : WebViewClient()
