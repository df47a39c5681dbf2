/*
 * Walks the SDK through a host app's sequence of calls under Robolectric, with a local VuidBackend
 * that the SDK is pointed at, and prints each outcome instead of asserting it. One listener turns
 * every success or failure into a line in a bounded queue, and the test polls that queue once per
 * getLatestVToken call. Reports and logout finish on other threads, so waitFor drives the main
 * looper until the backend shows their effect.
 */
package com.cloud.tmc.vuid.example

import android.app.Activity
import android.os.Looper
import com.cloud.tmc.vuid.VUID
import com.cloud.tmc.vuid.listener.IVTokenListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.VuidBackend
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A host app's use of the SDK, run under Robolectric against the backend stand-in:
 * mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    /**
     * With capacity 10, add throws IllegalStateException when the queue is full, so each answer is
     * polled before the next call.
     */
    private val answers = ArrayBlockingQueue<String>(10)
    private val listener = object : IVTokenListener {
        override fun onSuccess(vtoken: String?, fromNetwork: Boolean) { answers.add("token $vtoken (from network: $fromNetwork)") }
        override fun onFailure(code: Int, msg: String?) { answers.add("failed: $code $msg") }
    }

    /**
     * Rechecks the condition for up to 10 seconds, idling the main looper between checks so posted
     * callbacks run. When time runs out it returns quietly, and the next print shows the unmet
     * state.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        VuidBackend("example-app").use { backend ->
            backend.pointSdkHere()
            VUID.Builder(app).setAppId("example-app").setTest(true).build()

            // The first call logs in over the network. The second call is answered from the stored
            // token, which the fromNetwork flag in the printed line shows.
            VUID.getLatestVToken(listener)
            println("getLatestVToken: " + answers.poll(10, TimeUnit.SECONDS))
            VUID.getLatestVToken(listener)
            println("getLatestVToken again: " + answers.poll(10, TimeUnit.SECONDS))

            // setUID drops the current token, so the next call logs in again with the uid bound.
            VUID.setUID("host-user-42", true)
            VUID.getLatestVToken(listener)
            println("after setUID: " + answers.poll(10, TimeUnit.SECONDS))
            // getValue throws if the backend holds no session under the token now in memory.
            val session = backend.sessions.getValue(VUID.getVTokenFromMemory())
            println("backend session: vuid=${session.vuid} login=${session.login}")

            VUID.gameTrying("trial-auth", 95L, "2026-12-12 10:00:00")
            VUID.browserMission("mission-auth", VUID.ACTION_TYPE_BROWSER)
            // Both reports are sent off the main thread, so the example waits until the backend
            // has kept both.
            waitFor { backend.reports.size == 2 }
            backend.reports.forEach { println("backend kept ${it.endpoint}: ${it.body}") }

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            VUID.launchAwardListCenter(activity)
            // Robolectric records started activities instead of launching them, so the opened page
            // is read back from the shadow.
            val page = shadowOf(activity).nextStartedActivity
            println("opened ${page.component?.className} with ${page.getStringExtra("web_url")}")

            // The token is read before logOut clears it, so the example can check whether the
            // backend dropped that session.
            val token = VUID.getVTokenFromMemory()
            VUID.logOut()
            waitFor { !backend.sessions.containsKey(token) }
            println("logged out: token in memory='${VUID.getVTokenFromMemory()}', backend still knows it: ${backend.sessions.containsKey(token)}")
        }
    }
}
