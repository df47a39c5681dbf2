/*
 * Hosts a web page in an in-app WebView, sets up the native header, back handling and progress bar
 * from markers in the launch URL, and exposes a "login" JavaScript bridge. Through the bridge the
 * page can copy text, read the token, open pages or schemes and recolour the status bar.
 * createBinding registers the bridge and the web client on ActionWebView before the layout is
 * inflated. initViews then wires the chrome client, the token-refresh listener and the keyboard
 * padding before loading the URL. The load outcome is written into status and loadEndTime, and
 * reportAthena reports it at most once per activity, guarded by reported.
 */
package com.cloud.tmc.vuid.ui.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.viewbinding.ViewBinding
import com.cloud.tmc.vuid.R
import app.vuid.VuidManager
import vuid.ui.binding.BaseBindingActivity
import app.util.Logger
import ui.binding.WebPageBinding
import com.cloud.tmc.vuid.listener.ActionJsHelper
import com.cloud.tmc.vuid.listener.INotifyTokenRefresh
import com.cloud.tmc.vuid.listener.IVTokenListener
import com.cloud.tmc.vuid.ui.view.StatusLayout
import com.cloud.tmc.vuid.util.ClipboardUtils
import com.cloud.tmc.vuid.util.StatusBarUtil
import com.cloud.tmc.vuid.util.ThreadUtils
import com.cloud.tmc.vuid.util.isLightColor
import com.cloud.tmc.vuid.util.openSchemeUrl
import com.tmc.webview.ActionWebView
import com.tmc.webview.ActionWebViewClient
import com.transsion.athenacust.AthenaCust
import kotlin.math.abs
import kotlin.properties.Delegates

internal class ActionActivity : BaseBindingActivity() {
    /**
     * Set in initViews from the "web_url" extra and overwritten by
     * ActionWebClient.shouldOverrideUrlLoading; the notNull delegate throws if it is read before
     * initViews assigns it.
     */
    private var webUrl by Delegates.notNull<String>()
    /**
     * Assigned in initViews by casting mBinding; any access before that throws
     * IllegalStateException because of the notNull delegate.
     */
    private var binding: WebPageBinding by Delegates.notNull()
    var webView: ActionWebView? = null
    private var pageTitle = ""
    private var backEnabled = true
    /**
     * Stays 0 until a load ends, and reportAthena treats 0 as a manual exit; it becomes
     * STATUS_SUCCESS at 100% progress or STATUS_TIMEOUT on a main-frame error.
     */
    var status = 0
    private val STATUS_SUCCESS = 1
    private val STATUS_TIMEOUT = 2
    /**
     * End point of the reported duration for success and timeout; it is set at the same moment
     * status changes.
     */
    var loadEndTime: Long = 0
    private var appUrl: String? = ""
    private var startTime: Long = 0
    /**
     * Makes reportAthena act at most once; onProgressChanged also checks it, so a later 100%
     * progress cannot overwrite a result that was already reported.
     */
    private var reported = false
    /**
     * Set together with jsFuncName by the bridge's copyCode and read by clipboardListener to
     * decide whether to call back into the page.
     */
    private var clipboardText: String? = null
    private var jsFuncName: String? = null

    /**
     * Runs after copyCode writes to the clipboard: if the clipboard now holds exactly the
     * requested text, the stored JavaScript function is called with no arguments.
     */
    private val clipboardListener: ClipboardManager.OnPrimaryClipChangedListener =
        object : ClipboardManager.OnPrimaryClipChangedListener {
            override fun onPrimaryClipChanged() {
                val jsMethod = jsFuncName
                if (ClipboardUtils.text == clipboardText) {
                    if (jsMethod != null && webView != null) {
                        webView!!.loadUrl("javascript:$jsMethod()")
                    }
                }
                // The listener removes itself even when the text differs, so each copyCode leads
                // to at most one callback.
                ClipboardUtils.removeChangedListener(this)
            }
        }

    /**
     * Builds the event bundle from status: STATUS_SUCCESS gives status 1, STATUS_TIMEOUT gives
     * status 0 with error "timeout", and anything else gives error "manual". For example, a
     * startTime of 1000 with a loadEndTime of 3500 on success reports a dur of 2500.
     */
    private fun reportAthena() {
        if (reported) {
            Logger.info("Athena repeat upload...")
            return
        }
        reported = true

        val bundle = Bundle()
        bundle.putLong("event_ts", this.startTime)
        bundle.putString("vuid", VuidManager.getVuid())
        val dur: Long
        if (status == STATUS_SUCCESS) {
            bundle.putInt("status", 1)
            dur = this.loadEndTime - startTime
        } else if (status == STATUS_TIMEOUT) {
            bundle.putInt("status", 0)
            bundle.putString("error", "timeout")
            dur = this.loadEndTime - startTime
        } else {
            bundle.putInt("status", 0)
            bundle.putString("error", "manual")
            // In the manual case loadEndTime was never set, so the duration runs up to the moment
            // of reporting, which is onDestroy when leaving before the load ends.
            dur = System.currentTimeMillis() - this.startTime
        }
        bundle.putLong("dur", dur)
        // This is the launch URL, unless onProgressChanged replaced it with the WebView's current
        // URL when loading finished.
        bundle.putString("url", this.appUrl)
        bundle.putString("channel_type", VuidManager.PACKAGE_NAME)

        AthenaCust("sunnbird_vuid_request", 4466)
            .trackCommon(bundle, null)
            .submit()
    }

    /**
     * With backEnabled, WebView history is walked first and the activity finishes only when there
     * is no page to go back to; isBackPage=false in the URL makes back always finish.
     */
    override fun onBackPressed() {
        if (this.backEnabled && webView != null && webView!!.canGoBack()) {
            webView!!.goBack()
        } else {
            finish()
        }
    }

    /**
     * Marks that onStop ran, so onResume refreshes only when returning from the background and not
     * on the first resume.
     */
    private var stopped: Boolean = false

    override fun onStop() {
        super.onStop()
        stopped = true
    }

    /**
     * After a stop, asks VuidManager for the token and reloads the page only when onSuccess
     * reports fromNetwork, so a token served without a network fetch leaves the page as it is;
     * failures are ignored.
     */
    override fun onResume() {
        super.onResume()
        if (stopped) {
            stopped = false
            VuidManager.getVToken(object : IVTokenListener{
                override fun onSuccess(vToken: String?, fromNetwork: Boolean) {
                    if (fromNetwork) {
                        // The reload is posted to the UI thread because the WebView must be used
                        // from the main thread.
                        ThreadUtils.runOnUiThread { webView?.reload() }
                    }
                }

                override fun onFailure(code: Int, error: String?) {
                }
            })
        }
    }

    /**
     * reportAthena runs first so that leaving before the load completes is recorded as a manual
     * exit; if a result was already reported it only logs. Clearing the shared
     * tokenRefreshListener stops later refreshes from reaching this activity, and the WebView is
     * then stopped, detached and destroyed.
     */
    override fun onDestroy() {
        reportAthena()
        VuidManager.tokenRefreshListener = null
        super.onDestroy()
        webView?.stopLoading()
        webView?.clearHistory()
        webView?.webChromeClient = null
        webView?.removeAllViews()
        webView?.destroy()
    }

    /**
     * Both the bridge and ActionWebClient are handed to ActionWebView's static setters before
     * WebPageBinding.inflate creates the layout.
     */
    override fun createBinding(): ViewBinding {
        ActionWebView.setJsHelper("login", object : ActionJsHelper(){
            @JavascriptInterface
            fun copyCode(code: String, js: String) {
                ThreadUtils.runOnUiThread {
                    clipboardText = code
                    jsFuncName = js
                    ClipboardUtils.addChangedListener(clipboardListener)
                    ClipboardUtils.copyText(code)
                }
            }

            @JavascriptInterface
            fun getToken(): String? {
                return VuidManager.getVToken()
            }

            @JavascriptInterface
            override fun getSystemInfo(): String? {
                return ""
            }

            @JavascriptInterface
            override fun goBack() {
                ThreadUtils.runOnUiThread {
                    if (backEnabled && webView != null && webView!!.canGoBack()) {
                        webView!!.goBack()
                    } else {
                        finish()
                    }
                }
            }

            @JavascriptInterface
            fun openNewWebView(url: String?) {
                if (url != null && url.isNotEmpty()) {
                    ThreadUtils.runOnUiThread {
                        VuidManager.openH5Page(
                            this@ActionActivity,
                            url
                        )
                    }
                }
            }

            @JavascriptInterface
            fun setStatusBarColor(backgroundColor: String?) {
                ThreadUtils.runOnUiThread {
                    try {
                        val color= Color.parseColor(backgroundColor!!);
                        val dark = isLightColor(color);
                        StatusBarUtil.setStatusBarLightMode(this@ActionActivity, dark);
                        StatusBarUtil.setStatusBarColor(window, color);
                    }catch (e:Exception){
                        Logger.logException(e)
                    }
                }
            }

            @JavascriptInterface
            fun shareBySchemaUrl(schemaUrl: String?) {
                ThreadUtils.runOnUiThread { openSchemeUrl(this@ActionActivity, schemaUrl) }
            }

            @JavascriptInterface
            fun getPageExposureInfo(activity_name: String?, remark: String?) {
                VuidManager.pageExposureListener?.getPageExposureInfo(activity_name, remark)
            }

            @JavascriptInterface
            fun nativeDoTask(type: Int, param: String?) {
                ThreadUtils.runOnUiThread {
                    when(type){
                        1->{
                            param?.let {
                                VuidManager.openH5Page(
                                    this@ActionActivity,
                                    it
                                )
                            }
                        }
                        2->{
                            try {
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                intent.data = Uri.parse(param)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(intent)
                            }catch (e:Exception){
                                Logger.logException(e)
                            }
                        }
                        3->{
                            openSchemeUrl(this@ActionActivity,param)
                        }
                    }
                }
            }
        })

        ActionWebView.setClient(ActionWebClient(this))

        return WebPageBinding.inflate(layoutInflater)
    }

    /**
     * The URL markers are plain substring checks: isNativeHeader=true shows the native title bar
     * below the status bar; otherwise the bar is hidden and the content is padded by the status
     * bar height on a white background.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        binding = mBinding as WebPageBinding
        listenKeyboard(window)
        // A missing extra gives an empty URL, and that empty URL is still passed to loadUrl below.
        webUrl = intent.getStringExtra("web_url") ?: ""

        val layoutParamsTitle = binding.frameLayout.layoutParams as LinearLayout.LayoutParams
        val statusBarHeight = StatusBarUtil.getStatusBarHeight()
        layoutParamsTitle.setMargins(0, statusBarHeight, 0, 0)

        if (webUrl.contains("isNativeHeader=true")) {
            val layoutParamsTitle = binding.frameLayout.layoutParams as LinearLayout.LayoutParams
            layoutParamsTitle.setMargins(0, statusBarHeight, 0, 0)
            binding.frameLayout.visibility = View.VISIBLE
        } else {
            binding.frameLayout.visibility = View.GONE
            binding.contentLayout.setPadding(0, statusBarHeight, 0, 0)
            binding.rootView.setBackgroundColor(Color.WHITE)
        }

        if (webUrl.contains("isBackPage=false")) {
            backEnabled = false
        }

        if (!webUrl.contains("isNativeLoading=false")) {
            binding.progressBar.visibility = View.VISIBLE
        }

        //返回按钮
        binding.imageView.setOnClickListener { onBackPressed() }

        webView = binding.webView

        // A token refresh success calls the page's tokenSuccess(); an error shows the code and
        // message as a toast and finishes the activity.
        VuidManager.tokenRefreshListener = object : INotifyTokenRefresh{
            override fun onSuccess() {
                ThreadUtils.runOnUiThread {
                    Logger.info("javascript:tokenSuccess")
                    webView?.loadUrl("javascript:tokenSuccess()")
                }
            }

            override fun onError(code: Int, error: String?) {
                Logger.info("javascript:tokenError")
                ThreadUtils.runOnUiThread {
                    Toast.makeText(VuidManager.APPLICATION, "$code,$error", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }

        //设置H5页面
        binding.webView.webChromeClient = object : WebChromeClient() {
            // The title is kept only when it is non-empty and not part of the current URL, so a
            // title such as "a.html" on a URL ending in a.html does not replace pageTitle.
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                val mUrl = view.url
                if (title.isNotEmpty() && !(mUrl != null && mUrl.contains(title))) {
                    pageTitle = title
                }
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                binding.progressBar.progress = newProgress
                // At 100% success is recorded unless a result was already reported or a main-frame
                // error set STATUS_TIMEOUT first; in every case the progress bar is hidden 300 ms
                // later.
                if (newProgress == 100) {
                    if (!reported && status != STATUS_TIMEOUT) {
                        appUrl = view.url
                        loadEndTime = System.currentTimeMillis()
                        status = STATUS_SUCCESS
                        reportAthena()
                    }
                    ThreadUtils.runOnUiThreadDelayed(
                        {
                            binding.progressBar.visibility =
                                View.GONE
                        }, 300
                    )
                }
            }
        }
        // startTime is taken just before loadUrl, so reported durations measure from the request
        // start.
        startTime = System.currentTimeMillis()
        appUrl = webUrl
        binding.webView.loadUrl(webUrl)
        // Returning true consumes the long click, so the WebView's default long-press handling
        // does not run.
        binding.webView.setOnLongClickListener {
            Logger.info("long click")
            true
        }
    }

    /**
     * Removes ADJUST_RESIZE so the window does not resize for the keyboard, then pads
     * activityRoot's bottom on each layout pass where the content's hidden height changed. Heights
     * up to nav bar plus status bar count as system bars: with 48 and 24, a hidden height of 48
     * sets navBarOffset to 48 and adds no padding, and a later 848 adds 800.
     */
    private fun listenKeyboard(window: Window) {
        // 第一步
        window.setSoftInputMode(
            window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE.inv()
        )

        // 第二步
        val content = window.findViewById<FrameLayout>(android.R.id.content)
        val activityRoot = content.getChildAt(0)
        // The original bottom padding is captured once, so each adjustment is relative to it and
        // does not pile up.
        val rootViewBottomPaddingPre = activityRoot.paddingBottom
        // The single-element array carries the last measured height between layout passes so that
        // only changes trigger work.
        val contentViewInvisibleHeightPre = intArrayOf(getContentViewInvisibleHeight(window))

        content.viewTreeObserver.addOnGlobalLayoutListener {
            // 第三步
            val h = getContentViewInvisibleHeight(window)

            // 第四步
            if (contentViewInvisibleHeightPre[0] != h) {
                val left = activityRoot.paddingLeft
                val top = activityRoot.paddingTop
                val right = activityRoot.paddingRight
                val decorView = window.decorView
                val outRect = Rect()
                decorView.getWindowVisibleDisplayFrame(outRect)
                Log.d("KeyboardUtils", "getDecorViewInvisibleHeight: " + (decorView.bottom - outRect.bottom))
                val decorViewInvisibleHeight = abs(decorView.bottom - outRect.bottom)
                val decorViewInvisibleHeightLast: Int
                if (decorViewInvisibleHeight <= StatusBarUtil.getNavBarHeight(this@ActionActivity) + StatusBarUtil.getStatusBarHeight()) {
                    navBarOffset = decorViewInvisibleHeight
                    decorViewInvisibleHeightLast = 0
                } else {
                    decorViewInvisibleHeightLast = decorViewInvisibleHeight - navBarOffset
                }
                activityRoot.setPadding(left, top, right, rootViewBottomPaddingPre + decorViewInvisibleHeightLast)
                contentViewInvisibleHeightPre[0] = h
            }
        }

    }

    /**
     * Holds the last hidden height judged to be system bars, and is subtracted from keyboard-sized
     * heights in listenKeyboard.
     */
    private var navBarOffset = 0
    /**
     * Returns 0 when the content view is absent or its hidden height is no larger than status bar
     * plus nav bar, so listenKeyboard sees only keyboard-sized values or 0.
     */
    private fun getContentViewInvisibleHeight(window: Window): Int {
        val contentView = window.findViewById<View>(android.R.id.content) ?: return 0
        val outRect = Rect()
        contentView.getWindowVisibleDisplayFrame(outRect)
        Log.d("KeyboardUtils", "getContentViewInvisibleHeight: " + (contentView.bottom - outRect.bottom))
        var decorViewInvisibleHeight = abs(contentView.bottom - outRect.bottom)
        if (decorViewInvisibleHeight <= StatusBarUtil.getStatusBarHeight() + StatusBarUtil.getNavBarHeight(this@ActionActivity)) {
            decorViewInvisibleHeight = 0
        }
        return decorViewInvisibleHeight
    }

    internal inner class ActionWebClient(host: Activity) : ActionWebViewClient(host) {
        val activity = this@ActionActivity

        /**
         * Records each URL passed here into webUrl, then leaves the loading decision to
         * ActionWebViewClient.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            activity.webUrl = url ?: ""
            return super.shouldOverrideUrlLoading(view, url)
        }

        /**
         * Copies pageTitle into the native header and hides a visible error container, so a page
         * that finishes after a reload no longer shows the error view.
         */
        override fun onPageFinished(view: WebView, url: String) {
            val webPageBinding = activity.mBinding as? WebPageBinding
            webPageBinding?.textView?.text = activity.pageTitle
            val statusLayout = activity.binding.statusLayout
            val container = statusLayout.container
            if (statusLayout.isContainerVisible && container != null) {
                container.visibility = View.INVISIBLE
            }
        }

        /**
         * This overload returns at once on API 23 and above, leaving errors there to the
         * request-based overload. Below that, any error counts as a failed load: it is reported as
         * STATUS_TIMEOUT and the error view with a reload action appears 200 ms later.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return
            }
            activity.status = activity.STATUS_TIMEOUT
            activity.loadEndTime = System.currentTimeMillis()
            activity.reportAthena()

            ThreadUtils.runOnUiThreadDelayed({
                activity.showStatusLayout(object : StatusLayout.OnReloadListener {
                    override fun onReload(layout: StatusLayout) {
                        activity.webView?.reload()
                    }
                })
            }, 200)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return
            }
            // Only main-frame failures count; errors on images, scripts and other subresources
            // leave the page and status alone.
            if (request?.isForMainFrame == true) {
                activity.status = activity.STATUS_TIMEOUT
                activity.loadEndTime = System.currentTimeMillis()
                activity.reportAthena()

                ThreadUtils.runOnUiThreadDelayed({
                    activity.showStatusLayout(object : StatusLayout.OnReloadListener {
                        override fun onReload(layout: StatusLayout) {
                            activity.webView?.reload()
                        }
                    })
                }, 200)
            }
        }
    }

    /**
     * The error container is inflated and added once, with its reload button wired to
     * statusLayout.clickListener. Showing it again only changes visibility; the button's
     * visibility follows the listener present before setOnReloadListener replaces it at the end.
     */
    fun showStatusLayout(listener: StatusLayout.OnReloadListener) {
        val statusLayout = binding.statusLayout
        if (statusLayout.container == null) {
            statusLayout.container = LayoutInflater.from(statusLayout.context)
                .inflate(R.layout.layout_status_vuid, statusLayout, false) as ViewGroup
            statusLayout.reloadButton =
                statusLayout.container!!.findViewById<Button>(R.id.error_reload_btn)
            if (statusLayout.reloadButton != null) {
                statusLayout.reloadButton!!.setOnClickListener(statusLayout.clickListener)
            }
            statusLayout.addView(statusLayout.container)
        }
        if (!statusLayout.isContainerVisible) {
            if (statusLayout.reloadButton != null) {
                statusLayout.reloadButton!!.visibility =
                    if (statusLayout.onReloadListener != null) View.VISIBLE else View.INVISIBLE
            }
            statusLayout.container?.visibility = View.VISIBLE
        }
        statusLayout.setOnReloadListener(listener)
    }
}
