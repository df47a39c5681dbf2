// Stand-in for the Athena analytics service, which can't be had here: it only logs what it is given.
package com.transsion.ga

import android.content.Context
import android.util.Log

object AthenaAnalytics {
    fun init(context: Context, channel: String, appId: Int, test: Boolean, debug: Boolean) {
        Log.i("AthenaAnalytics", "init $channel $appId test=$test debug=$debug")
    }

    fun setTest(test: Boolean) {
        Log.i("AthenaAnalytics", "test=$test")
    }

    fun setDebug(debug: Boolean) {
        Log.i("AthenaAnalytics", "debug=$debug")
    }
}
