/*
 * Drives ActionActivity, the SDK's web page, under Robolectric, with a VuidBackend started and
 * pointed at for each test. Tests reach into the page's WebPageBinding and the shadow WebView.
 * There they fire the client callbacks by hand, read the last loaded url and count goBack and
 * reload calls. js() calls the page's 'login' JavaScript interface by reflection, as script in the
 * page would; other tests call the same ActionJsHelper methods directly. Load reports are read as
 * log lines under one tag. Launchers are checked through the activities that the host's shadow
 * records as started.
 */
package com.cloud.tmc.vuid

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import app.vuid.VuidManager
import app.vuid.prefs.AdIdFetcher
import app.vuid.prefs.VuidInfo
import com.cloud.tmc.vuid.listener.ActionJsHelper
import com.cloud.tmc.vuid.listener.IGetPageExposureInfoListener
import com.cloud.tmc.vuid.listener.IJumpLoginListener
import com.cloud.tmc.vuid.ui.activity.ActionActivity
import com.cloud.tmc.vuid.util.ClipboardUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.VuidBackend
import ui.binding.WebPageBinding
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * Field initializers run in this order for each test: the backend is up and the SDK pointed at
     * it before buildVuid builds VUID. stop closes the backend after each test.
     */
    private val backend = VuidBackend("a1").pointSdkHere()
    private val app = buildVuid()

    @After
    fun stop() = backend.close()

    /**
     * setup() runs create, start and resume, so the page has loaded its url before the test sees
     * it.
     */
    private fun open(url: String): ActivityController<ActionActivity> = Robolectric.buildActivity(
        ActionActivity::class.java, Intent(app, ActionActivity::class.java).putExtra("web_url", url)
    ).setup()

    private val ActionActivity.page get() = mBinding as WebPageBinding
    private val ActionActivity.web get() = shadowOf(page.webView)
    /**
     * Advances the main looper's clock so that delayed posts, such as hiding the progress bar,
     * run.
     */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * Each load report is written as one log line under this tag, so the size of the list is the
     * number of reports.
     */
    private fun submits() = ShadowLog.getLogsForTag("AthenaCust").map { it.msg }

    /** Calls the page's bridge as the H5 page does. */
    private fun ActionActivity.js(name: String, vararg args: Any?): Any? {
        // methods lists only public members, and single() fails if the name is missing or
        // overloaded. Arguments pass as boxed values.
        val bridge = web.getJavascriptInterface("login")
        val method = bridge.javaClass.methods.single { it.name == name }
        method.isAccessible = true
        return method.invoke(bridge, *args)
    }

    @Test
    fun launchersStartThePageAndFetchAToken() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        VUID.launchAwardListCenter(host)
        VUID.launchAhaActivity(host)
        VUID.launchXShareActivity(host)
        VUID.launchWebActivity(host, "https://example.org/h5")
        // nextStartedActivity hands back the latest start first, so the four reads are reversed to
        // match launch order.
        val urls = List(4) {
            val started = shadowOf(host).nextStartedActivity
            assertEquals(ActionActivity::class.java.name, started.component!!.className)
            started.getStringExtra("web_url")
        }.reversed()
        // With the SDK built in test mode, the three fixed launchers open these paths under this
        // host.
        val h5 = "http://h5.test.portal.example/activity/"
        assertEquals(listOf(h5 + "awardlist", h5 + "aha", h5 + "xshare", "https://example.org/h5"), urls)
        // A launch also starts a token fetch, which fills the token in memory.
        await { VUID.getVTokenFromMemory().isNotEmpty() }

        // With the SDK marked as not initialized, a launcher only shows a toast and starts
        // nothing.
        VuidManager.isInitialized = false
        VUID.launchAwardListCenter(host)
        assertEquals("Please initialize first...", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun pageLoadsTheUrlAndFollowsItsFlags() {
        // With isNativeHeader=true the header shows. Leaving the other flags out keeps the loading
        // bar and a back button that steps back in history.
        val url = "https://example.org/a?isNativeHeader=true"
        val page = open(url).get()
        assertEquals(url, page.web.lastLoadedUrl)
        assertEquals(View.VISIBLE, page.page.frameLayout.visibility)
        assertEquals(View.VISIBLE, page.page.progressBar.visibility)
        page.web.setCanGoBack(true)
        page.page.imageView.performClick()
        assertEquals(1, page.web.goBackInvocations)
        assertFalse(page.isFinishing)

        // isBackPage=false makes the back button finish the page even when history could go back.
        // isNativeLoading=false hides the bar, and without the header flag the header stays
        // hidden.
        val plain = open("https://example.org/b?isBackPage=false&isNativeLoading=false").get()
        assertEquals(View.GONE, plain.page.frameLayout.visibility)
        assertEquals(View.GONE, plain.page.progressBar.visibility)
        plain.web.setCanGoBack(true)
        plain.page.imageView.performClick()
        assertEquals(0, plain.web.goBackInvocations)
        assertTrue(plain.isFinishing)
    }

    @Test
    fun finishedPageShowsItsTitleAndReportsItsLoadOnce() {
        val controller = open("https://example.org/a?isNativeHeader=true")
        val page = controller.get()
        val view = page.page.webView
        // The title comes from the chrome client and appears once the page has finished.
        page.web.webChromeClient.onReceivedTitle(view, "Awards")
        page.web.webViewClient.onPageFinished(view, view.url!!)
        assertEquals("Awards", page.page.textView.text.toString())

        // Reaching 100 twice still yields a single load report, with status=1. The bar hides only
        // after a delay, hence later(300).
        page.web.webChromeClient.onProgressChanged(view, 100)
        page.web.webChromeClient.onProgressChanged(view, 100)
        later(300)
        assertEquals(View.GONE, page.page.progressBar.visibility)
        controller.pause().stop().destroy()
        assertEquals(1, submits().size)
        assertTrue(submits().single().contains("status=1"))
    }

    /**
     * A minimal request in which only the main-frame flag varies.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://example.org/a")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun mainFrameLoadErrorShowsTheStatusLayoutWhoseButtonReloads() {
        val page = open("https://example.org/a").get()
        val status = page.page.statusLayout
        // An error on a sub-resource is ignored. The status layout is not even inflated, so its
        // container stays null.
        page.web.webViewClient.onReceivedError(page.page.webView, request(false), null)
        later(300)
        assertNull(status.container)

        // A main-frame error shows the status layout and reports the load with error=timeout.
        page.web.webViewClient.onReceivedError(page.page.webView, request(true), null)
        later(300)
        assertEquals(View.VISIBLE, status.container!!.visibility)
        assertTrue(submits().single().contains("error=timeout"))
        // The reload button reloads the WebView. The next finished load hides the layout as
        // INVISIBLE rather than GONE.
        status.container!!.findViewById<View>(R.id.error_reload_btn).performClick()
        assertEquals(1, page.web.reloadInvocations)
        page.web.webViewClient.onPageFinished(page.page.webView, "https://example.org/a")
        assertEquals(View.INVISIBLE, status.container!!.visibility)
    }

    @Test
    fun resumeAfterStopFetchesTheTokenAndAFreshOneReloads() {
        val controller = open("https://example.org/a")
        // Coming back after stop fetches a token. No token is stored, so exactly one login runs,
        // and its fresh token reloads the page once.
        controller.pause().stop().restart().start().resume()
        await { controller.get().web.reloadInvocations == 1 }
        assertEquals(1, backend.count("federatedLogin"))
    }

    @Test
    fun tokenRefreshListenerOfThePageCallsTheScriptOrFinishes() {
        val controller = open("https://example.org/a")
        val page = controller.get()
        // While the page is open it is VuidManager.tokenRefreshListener. Success calls
        // tokenSuccess() in the page, an error shows a 'code,msg' toast and finishes the page, and
        // destroy clears the listener.
        VuidManager.tokenRefreshListener!!.onSuccess()
        assertEquals("javascript:tokenSuccess()", page.web.lastLoadedUrl)
        VuidManager.tokenRefreshListener!!.onError(5, "m")
        assertEquals("5,m", ShadowToast.getTextOfLatestToast())
        assertTrue(page.isFinishing)
        controller.destroy()
        assertNull(VuidManager.tokenRefreshListener)
    }

    @Test
    fun bridgeReadsWhatTheSdkKeeps() {
        // Logs in first. The answer 'ok <token> true' gives the token as its second word.
        val token = Answers().also { VUID.getLatestVToken(it) }.next().split(" ")[1]
        VuidManager.jumpLoginListener = null
        // A null country code and schema url reach the page as empty strings.
        VUID.setCounutryCode(null)
        VUID.setSchemaUrl(null)
        AdIdFetcher.cachedInfo = VuidInfo("gaid-1", false)
        val page = open("https://example.org/a").get()
        val bridge = page.web.getJavascriptInterface("login") as ActionJsHelper
        assertEquals("en", bridge.getLanguage())
        assertEquals("gaid-1", bridge.getGaid())
        assertEquals(backend.sessions.getValue(token).vuid, bridge.getVuid())
        assertEquals(backend.sessions.getValue(token).suid, bridge.getSuid())
        // With suid cleared in memory, the bridge still returns the session's suid.
        VuidManager.suid = ""
        assertEquals(backend.sessions.getValue(token).suid, bridge.getSuid())
        assertEquals(token, page.js("getToken"))
        assertEquals("", bridge.getSystemInfo())
        assertEquals("10351", bridge.getSDKVersionNum())
        assertEquals("1.0.3.5.1", bridge.getAppVersion())

        assertEquals("", bridge.getCountryCode())
        assertEquals("", bridge.getSchemaUrl())
        VUID.setCounutryCode("NG")
        VUID.setSchemaUrl("host://share")
        assertEquals("NG", bridge.getCountryCode())
        assertEquals("host://share", bridge.getSchemaUrl())

        // With no uid set, the host counts as logged in. setUID with false turns that check false.
        assertEquals(true, bridge.isCheckHostLogined())
        val jumps = CopyOnWriteArrayList<Boolean>()
        VUID.setJumpLoginListener(object : IJumpLoginListener {
            override fun jumpLogin() { jumps.add(Looper.myLooper() == Looper.getMainLooper()) }
        })
        VUID.setUID("u1", false)
        VUID.setJumpLoginListener(null)
        assertEquals(false, bridge.isCheckHostLogined())
        // The bridge is called from a worker thread, as WebView script calls are. The one recorded
        // jump ran on the main looper.
        Thread { bridge.jumpHostLogin() }.apply { start() }.join()
        await { jumps.isNotEmpty() }
        assertEquals(listOf(true), jumps)
    }

    @Test
    fun bridgeCallsBackIntoTheHostAndTheSystem() {
        val page = open("https://example.org/a").get()
        val exposures = CopyOnWriteArrayList<String>()
        VUID.setGetPageExposureInfoListener(object : IGetPageExposureInfoListener {
            override fun getPageExposureInfo(activityId: String?, activityName: String?) { exposures.add("$activityId/$activityName") }
        })
        // The page's call and the SDK's public call both reach the host listener with their
        // arguments unchanged.
        page.js("getPageExposureInfo", "act", "remark")
        VUID.getPageExposureInfo("id", "name")
        assertEquals(listOf("act/remark", "id/name"), exposures)

        // An empty url opens nothing.
        page.js("openNewWebView", "")
        assertNull(shadowOf(page).nextStartedActivity)
        page.js("openNewWebView", "https://example.org/next")
        // Task type 1 opens its url in a new page. Types 2 and 3, like shareBySchemaUrl, hand the
        // url to the system as ACTION_VIEW.
        page.js("nativeDoTask", 1, "https://example.org/task")
        page.js("nativeDoTask", 2, "market://details?id=x")
        page.js("nativeDoTask", 3, "host://scheme")
        page.js("shareBySchemaUrl", "host://share")
        val started = List(5) { shadowOf(page).nextStartedActivity }.reversed()
        assertEquals("https://example.org/next", started[0].getStringExtra("web_url"))
        assertEquals("https://example.org/task", started[1].getStringExtra("web_url"))
        assertEquals(listOf(Intent.ACTION_VIEW), started.drop(2).map { it.action }.distinct())
        assertEquals(listOf("market://details?id=x", "host://scheme", "host://share"), started.drop(2).map { it.dataString })
        // Once Robolectric requires a matching activity, the share scheme can't resolve and a
        // toast about an uninstalled app shows instead.
        shadowOf(app).checkActivities(true)
        page.js("shareBySchemaUrl", "host://share")
        assertEquals(app.getString(R.string.text_uninstall_app_hint_vuid), ShadowToast.getTextOfLatestToast())

        // A valid colour paints a tagged status-bar view inside the content view; 0xFF336699 is
        // #336699 fully opaque. The unparsable colour that follows must not throw.
        page.js("setStatusBarColor", "#336699")
        val content = page.window.findViewById<View>(android.R.id.content)
        assertEquals(0xFF336699.toInt(), (content.findViewWithTag<View>("TAG_STATUS_BAR").background as ColorDrawable).color)
        page.js("setStatusBarColor", "not a colour")

        // Puts the code on the clipboard, then calls the named script function in the page.
        page.js("copyCode", "CODE-1", "copied")
        assertEquals("CODE-1", ClipboardUtils.text)
        assertEquals("javascript:copied()", page.web.lastLoadedUrl)

        // goBack steps back in history when it can, and otherwise finishes the page.
        page.web.setCanGoBack(true)
        page.js("goBack")
        assertEquals(1, page.web.goBackInvocations)
        page.web.setCanGoBack(false)
        page.js("goBack")
        assertTrue(page.isFinishing)
    }
}
