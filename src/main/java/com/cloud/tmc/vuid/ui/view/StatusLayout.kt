/*
 * A FrameLayout whose container and reload button are assigned from outside. clickListener
 * forwards a click to the registered OnReloadListener and ignores the click while none is set.
 * setOnReloadListener also syncs the reload button's visibility, but only while the container
 * exists and is VISIBLE; otherwise the button is left as it is.
 */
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

    var container: ViewGroup? = null
    var reloadButton: Button? = null

    var onReloadListener: OnReloadListener? = null
        private set

    fun setOnReloadListener(listener: OnReloadListener) {
        onReloadListener = listener
        val button = reloadButton
        if (isContainerVisible && button != null) {
            button.visibility = if (onReloadListener == null) View.INVISIBLE else View.VISIBLE
        }
    }

    val clickListener = View.OnClickListener { v ->
        if (onReloadListener == null) return@OnClickListener
        onReloadListener!!.onReload(this@StatusLayout)
    }

    val isContainerVisible: Boolean
        get() {
            val container = container
            return container != null && container.visibility == VISIBLE
        }
}
