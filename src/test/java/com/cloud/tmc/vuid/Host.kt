package com.cloud.tmc.vuid

import android.app.Application
import android.os.Looper
import app.vuid.VuidManager
import app.vuid.prefs.PrefsCache
import com.cloud.tmc.vuid.listener.IVTokenListener
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** What a host app does before each test: a fresh store, then VUID built in test mode. */
fun buildVuid(appId: String = "a1"): Application {
    val app = RuntimeEnvironment.getApplication()
    // Drops the cached stores so a test never sees the previous test's prefs.
    PrefsCache.instances.clear()
    VuidManager.bindingUid = null
    VUID.Builder(app).setAppId(appId).setTest(true).build()
    // build may load a saved token. Clearing it makes the first token call log in.
    VuidManager.tokenRefresher.clearToken()
    return app
}

/** Waits for work on other threads, running the main looper meanwhile. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Fails after 10 s rather than hanging the run.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // One more idle so callbacks posted just as the condition became true run before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

class Answers : IVTokenListener {
    val got = CopyOnWriteArrayList<String>()
    override fun onSuccess(vtoken: String?, fromNetwork: Boolean) { got.add("ok $vtoken $fromNetwork") }
    override fun onFailure(code: Int, msg: String?) { got.add("fail $code $msg") }

    fun next(): String {
        await { got.isNotEmpty() }
        // Answers are handed out in the order they arrived.
        return got.removeAt(0)
    }
}
