// Stand-in for the Athena analytics event builder, which can't be had here: it only logs the event.
package com.transsion.athenacust

import android.os.Bundle
import android.util.Log

class AthenaCust(private val name: String, private val id: Int) {
    private var data: Bundle? = null

    fun trackCommon(bundle: Bundle?, extra: Bundle?) = apply { data = bundle }

    fun submit() {
        Log.i("AthenaCust", "submit $name $id $data")
    }
}
