package com.cloud.tmc.vuid.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

class StatusLayout(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet) {

    interface OnReloadListener {
        fun onReload(layout: StatusLayout)
    }

    private var container: ViewGroup? = null
    var mBtnReload: Button? = null

    private var onReloadListener: OnReloadListener? = null

    fun setOnReloadListener(listener: OnReloadListener) {
        onReloadListener = listener
        val button = mBtnReload
        if (isContainerVisible && button != null) {
            button.visibility = if (onReloadListener == null) View.INVISIBLE else View.VISIBLE
        }
    }

    private val clickListener = View.OnClickListener { v ->
        if (onReloadListener == null) return@OnClickListener
        onReloadListener!!.onReload(this@StatusLayout)
    }

    private val isContainerVisible: Boolean
        get() {
            val container = container
            return container != null && container.visibility == VISIBLE
        }
}
