package com.cloud.tmc.vuid.util

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            // Off the main thread, block runs later, after this call has returned.
            mainHandler.post(block)
        }
    }

    /**
     * Always posts, even from the main thread, and runs no sooner than millis from now.
     */
    fun runOnUiThreadDelayed(block: () -> Unit, millis: Long) {
        mainHandler.postDelayed(block, millis)
    }
}
