/*
 * Exercises how tokens are got and the jobs that use them, against a VuidBackend. Covered are
 * first login, answers from the store, refresh of a token older than five hours, retries on
 * refusal, setUID, logOut, reports and request signing. Answers writes each callback as 'ok
 * <token> <fromNetwork>' or 'fail <code> <msg>', so tests split that line to get the token. The
 * backend counts requests by endpoint, and those counts are how retries are checked. Its gate
 * latch holds replies so that callers queue up. Stored keys such as vTokenTime and vTokenInfo are
 * edited directly to age or spoil the saved token.
 */
package com.cloud.tmc.vuid

import app.data.KeyConfig
import app.vuid.VuidManager
import app.vuid.data.BeanCallback
import app.vuid.data.VuidUrls
import com.cloud.tmc.vuid.data.BaseBean
import com.cloud.tmc.vuid.listener.INotifyTokenRefresh
import com.transsion.http.HttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.VuidBackend
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class TokenJobsTest {
    private val backend = VuidBackend("a1").pointSdkHere()

    @After
    fun stop() = backend.close()

    private fun login(): String {
        val answers = Answers()
        VUID.getLatestVToken(answers)
        return answers.next().split(" ")[1]
    }

    private fun store() = VuidManager.storage.prefs

    @Test
    fun firstCallLogsInThenTheStoreAnswers() {
        val app = buildVuid()
        val answers = Answers()
        VUID.getLatestVToken(answers)
        val answer = answers.next()
        val token = backend.sessions.keys.single()
        assertEquals("ok $token true", answer)
        val session = backend.sessions.getValue(token)
        // The login body carries the appId, the package name and a wuid. It has no bindingUid
        // until setUID is called.
        assertEquals("a1", session.login.get("bindingAppId").asString)
        assertEquals(app.packageName, session.login.get("packageName").asString)
        assertTrue(session.login.has("wuid"))
        assertFalse(session.login.has("bindingUid"))
        assertEquals(token, VUID.getVTokenFromMemory())
        assertEquals(session.vuid, VuidManager.getVuid())
        assertEquals(session.suid, store()!!.getString("vtoken_suid", ""))

        // The second call is answered from the store, with fromNetwork false and no further login.
        VUID.getLatestVToken(answers)
        assertEquals("ok $token false", answers.next())
        assertEquals(1, backend.count("federatedLogin"))
    }

    @Test
    fun tokenOlderThanFiveHoursIsRefreshedAndARefusedRefreshIsTriedThreeTimes() {
        buildVuid()
        val old = login()
        // Six hours back is past the five-hour limit. So the next call refreshes, and the backend
        // keeps only the new token's session.
        val sixHoursAgo = System.currentTimeMillis() - 6 * 3600_000L
        store()!!.edit().putLong("vTokenTime", sixHoursAgo).commit()
        val answers = Answers()
        VUID.getLatestVToken(answers)
        val fresh = answers.next().split(" ")
        assertEquals("true", fresh[2])
        assertNotEquals(old, fresh[1])
        assertEquals(setOf(fresh[1]), backend.sessions.keys)
        assertEquals(fresh[1], VUID.getVTokenFromMemory())

        // The backend refuses a token it doesn't know with 401, and the refresh is tried three
        // times. Counting the earlier successful refresh, that makes four.
        store()!!.edit().putString("vTokenInfo", "stale").putLong("vTokenTime", sixHoursAgo).commit()
        VUID.getLatestVToken(answers)
        assertEquals("fail 401 unknown vuidToken", answers.next())
        assertEquals(1 + 3, backend.count("refreshVuidToken"))
    }

    @Test
    fun refusedLoginFailsAndGetTokenGivesUpAfterThreeTries() {
        val app = buildVuid("unknown")
        val answers = Answers()
        VUID.getLatestVToken(answers)
        // An appId the backend doesn't know gets 403 with its message.
        assertEquals("fail 403 unknown app id unknown", answers.next())

        val errors = CopyOnWriteArrayList<String>()
        VUID.setTokenRefreshListener(object : INotifyTokenRefresh {
            override fun onSuccess() {}
            override fun onError(code: Int, msg: String?) { errors.add("$code $msg") }
        })
        // getToken reports through the refresh listener instead and shows a toast. It tries the
        // login three times, four logins counting the one above.
        VUID.getToken(app)
        await { errors.isNotEmpty() }
        assertEquals(listOf("403 unknown app id unknown"), errors)
        assertEquals(1 + 3, backend.count("federatedLogin"))
        assertEquals("unknown app id unknown", ShadowToast.getTextOfLatestToast())
        VUID.setTokenRefreshListener(null)
    }

    @Test
    fun everyCallerQueuedOnAFailedLoginOrRefreshHearsOfTheFailure() {
        buildVuid("unknown")
        val refresher = VuidManager.tokenRefresher
        // Holds backend replies at the gate and has each caller wait until it is queued on the
        // given list. Both callers are therefore pending when the gate opens.
        fun twoCallersWaitOn(queue: Collection<*>): List<Answers> {
            backend.gate = CountDownLatch(1)
            val callers = listOf(Answers(), Answers())
            callers.forEachIndexed { i, caller ->
                VUID.getLatestVToken(caller)
                await { queue.size == i + 1 }
            }
            backend.gate!!.countDown()
            return callers
        }
        // Login waiters queue in listeners and refresh waiters in pendingListeners. One failure
        // reaches every queued caller.
        val login = twoCallersWaitOn(refresher.listeners)
        assertEquals(List(2) { "fail 403 unknown app id unknown" }, login.map { it.next() })

        // A vTokenTime of 1 makes the stale token old, so the callers queue on a refresh, which is
        // tried three times in all.
        store()!!.edit().putString("vTokenInfo", "stale").putLong("vTokenTime", 1L).commit()
        val refresh = twoCallersWaitOn(refresher.pendingListeners)
        assertEquals(List(2) { "fail 401 unknown vuidToken" }, refresh.map { it.next() })
        assertEquals(3, backend.count("refreshVuidToken"))
    }

    @Test
    fun blankAppIdDoesNothing() {
        // A blank appId, here a single space, sends no request and calls no listener.
        val app = buildVuid(" ")
        val answers = Answers()
        VUID.getLatestVToken(answers)
        VUID.getToken(app)
        assertTrue(answers.got.isEmpty())
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun setUidIsIgnoredBeforeInitAndAfterItClearsTheTokenAndBindsTheUid() {
        // Before init, setUID leaves bindingUid untouched.
        VuidManager.isInitialized = false
        VuidManager.bindingUid = null
        VUID.setUID("u0", true)
        assertEquals(null, VuidManager.bindingUid)

        buildVuid()
        login()
        // After init, setUID drops the token, and the next login carries bindingUid u1.
        VUID.setUID("u1", true)
        assertEquals("", VUID.getVTokenFromMemory())
        val token = login()
        assertEquals("u1", backend.sessions.getValue(token).login.get("bindingUid").asString)
    }

    @Test
    fun logOutEndsTheSessionAndClearsTheLocalToken() {
        buildVuid()
        login()
        // The session ends on the backend off the main thread, and the token, vuid and stored suid
        // are cleared locally.
        VUID.logOut()
        await { backend.sessions.isEmpty() }
        assertEquals(1, backend.count("loginOut"))
        assertEquals("", VUID.getVTokenFromMemory())
        assertEquals("", VuidManager.getVuid())
        assertEquals("", store()!!.getString("vtoken_suid", "x"))
    }

    @Test
    fun reportsKeepTheGivenFields() {
        buildVuid()
        val token = login()
        // Empty or null optional arguments are left out of the body. ACTION_TYPE_BROWSER is sent
        // as actionType 1.
        VUID.gameTrying("auth", 120L, "", null)
        VUID.browserMission("auth", VUID.ACTION_TYPE_BROWSER, "t1")
        await { backend.reports.size == 2 }
        val byEndpoint = backend.reports.associateBy { it.endpoint }
        assertTrue(backend.reports.all { it.token == token })
        assertEquals("""{"actionAuthCode":"auth","tryingSecond":120}""", byEndpoint.getValue("gameTrying").body.toString())
        assertEquals("""{"actionAuthCode":"auth","actionType":1,"actionTime":"t1"}""",
            byEndpoint.getValue("actionFinished").body.toString())
    }

    @Test
    fun refusedReportsAreSentThreeTimesInAll() {
        buildVuid()
        // With no login, both reports are refused and each is sent three times in all, so the
        // backend keeps none. The sleep confirms that no fourth try follows.
        VUID.gameTrying("auth", 1L)
        VUID.browserMission("auth", 2)
        await { backend.count("gameTrying") == 3 && backend.count("actionFinished") == 3 }
        Thread.sleep(200)
        assertEquals(3, backend.count("gameTrying"))
        assertEquals(3, backend.count("actionFinished"))
        assertTrue(backend.reports.isEmpty())
    }

    /**
     * Records the code of every response, success or failure, in arrival order.
     */
    private class Codes : BeanCallback<Any>() {
        val got = CopyOnWriteArrayList<Int>()
        override fun getResponseType(): Type = app.vuid.data.TypeTokens.baseBeanType
        override fun handleSuccess(baseBeanT: BaseBean<Any>) { got.add(baseBeanT.code) }
        override fun handleError(obj: BaseBean<Any>) { got.add(obj.code) }
    }

    @Test
    fun requestsSignedOverAnotherBodyOrWithAnotherKeyAreRefused() {
        buildVuid()
        val codes = Codes()
        // Signs an empty body but sends a different one, and the backend refuses the request with
        // 401.
        val signature = KeyConfig.sign("post", "", "application/json", VuidUrls.logoutUrl, "{}")
        HttpClient.postJson().content("{\"a\":1}").addHeader("x-tr-signature", signature)
            .url(VuidUrls.logoutUrl).build().execute(codes)
        // With isTest false the production key is used. The login is refused and no session is
        // made, and the flag is restored afterwards.
        KeyConfig.isTest = false
        try {
            VUID.getLatestVToken(Answers())
            await { backend.count("federatedLogin") == 1 }
        } finally {
            KeyConfig.isTest = true
        }
        assertEquals(listOf(401), codes.got)
        assertTrue(backend.sessions.isEmpty())
    }

    @Test
    fun signatureOrdersTheQueryAndCoversTheBody() {
        // Two query orders, another host and another method case all sign alike. One extra space
        // in the body changes the value, which starts with the timestamp 5.
        val a = KeyConfig.sign("post", "", "application/json", "http://h/p?b=2&a=1", "{}", 5L, "k")
        assertEquals(a, KeyConfig.sign("POST", "", "application/json", "http://other/p?a=1&b=2", "{}", 5L, "k"))
        assertNotEquals(a, KeyConfig.sign("post", "", "application/json", "http://h/p?a=1&b=2", "{ }", 5L, "k"))
        assertTrue(a.startsWith("5:"))
    }

    @Test
    fun beanCallbackTurnsEachFailureIntoItsCode() {
        val codes = Codes()
        // As traced here, error code GW.4401 maps to 401 and GW.5000 to -4. A null body gives -2,
        // unparsable text -3, HTTP 500 with code 7 gives 7, a transport failure -1, and code 0 is
        // a success.
        codes.onSuccess(200, """{"error_code":"GW.4401","error_message":"m"}""")
        codes.onSuccess(200, """{"error_code":"GW.5000"}""")
        codes.onSuccess(200, null)
        codes.onSuccess(200, "not json")
        codes.onSuccess(500, """{"code":7,"message":"m"}""")
        codes.onFailure(0, null, java.io.IOException())
        codes.onSuccess(200, """{"code":0}""")
        assertEquals(listOf(401, -4, -2, -3, 7, -1, 0), codes.got)
    }
}
