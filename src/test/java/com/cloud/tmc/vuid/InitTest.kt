/*
 * Checks what VUID.Builder.build sets up: the application and package name kept in VuidManager, a
 * toast for an empty appId, and how initHttpRequestor switches logging, the test signing key and
 * the client's Accept-Language. Two tests cover the advertising id. When a service answering the
 * ad-id binding is registered, the id is cached and sent as the login's wuid field. Without that
 * service nothing is cached. These flags are static and outlive a test, so each test first sets
 * the ones it reads.
 */
package com.cloud.tmc.vuid

import android.app.Application
import android.os.Looper
import app.data.KeyConfig
import app.net.json.JsonHttpClient
import app.util.Logger
import app.vuid.VuidManager
import app.vuid.data.VuidUrls
import app.vuid.prefs.AdIdFetcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.AdIdService
import standin.VuidBackend

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun buildKeepsTheAppAndItsPackageAndWarnsOfAnEmptyAppId() {
        VUID.Builder(app).setAppId("a1").setTest(true).build()
        assertSame(app, VUID.getApplication())
        assertEquals(app.packageName, VuidManager.PACKAGE_NAME)
        assertEquals("a1", VuidManager.getAppId())

        // An empty appId still builds but posts a toast, so the main looper is idled before the
        // toast is read.
        VUID.Builder(app).setAppId("").build()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please set the appId", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun httpRequestorSwitchCarriesLanguageAndTestFlag() {
        // The static flags are cleared first, so the assertions below pass only if build leaves
        // them as initHttpRequestor(false) sets them.
        Logger.enabled = false
        KeyConfig.isTest = false
        JsonHttpClient.Holder.INSTANCE.acceptLanguage = ""
        val builder = VUID.Builder(app).setAppId("a1").setPackageName("com.example.host").setTest(true)
        builder.initHttpRequestor(false)
        builder.build()
        assertEquals("com.example.host", VuidManager.PACKAGE_NAME)
        assertFalse(Logger.enabled || KeyConfig.isTest)
        assertEquals("", JsonHttpClient.Holder.INSTANCE.acceptLanguage)
        // Even with requestor debugging off, build logs an init line that starts with the package
        // name.
        assertTrue(ShadowLog.getLogsForTag("AthenaAnalytics").any { it.msg.startsWith("init com.example.host ") })

        // Building again from the same builder with true turns on logging, the test key and client
        // debug, and sets the language to en.
        builder.initHttpRequestor(true)
        builder.build()
        assertTrue(Logger.enabled && KeyConfig.isTest && JsonHttpClient.Holder.INSTANCE.debugEnabled)
        assertEquals("en", JsonHttpClient.Holder.INSTANCE.acceptLanguage)
    }

    @Test
    fun adIdFromThePlayServiceIsCachedAndSentAsWuid() {
        // cachedInfo is cleared first so that a value left by an earlier test can't pass the
        // check.
        AdIdFetcher.cachedInfo = null
        AdIdService("ad-123").register(app)
        VuidBackend("a1").pointSdkHere().use { backend ->
            buildVuid()
            // The id is fetched off the main thread, so the test waits until it is cached.
            await { AdIdFetcher.cachedInfo != null }
            assertEquals("ad-123", VuidUrls.gaid)
            val answers = Answers()
            VUID.getLatestVToken(answers)
            answers.next()
            // single() also checks that exactly one login session was made.
            assertEquals("ad-123", backend.sessions.values.single().login.get("wuid").asString)
        }
    }

    @Test
    fun withoutThePlayServiceNothingIsCached() {
        AdIdFetcher.cachedInfo = null
        buildVuid()
        // Gives the fetch time to fail, because nothing signals when no id gets cached.
        Thread.sleep(300)
        assertNull(AdIdFetcher.cachedInfo)
        assertEquals("", VuidUrls.gaid)
    }
}
