/*
 * Reads, writes and watches the system clipboard through the application kept in
 * VuidManager.APPLICATION. The manager is looked up again on each access, so that field must be
 * set before any member is used.
 */
package com.cloud.tmc.vuid.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.vuid.VuidManager

/**
 * The app's system clipboard.
 */
object ClipboardUtils {
    private val clipboard: ClipboardManager
        get() = VuidManager.APPLICATION.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Returns null for no clip, an empty clip or a first item without text. Only the first item is
     * read.
     */
    val text: String?
        get() = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()

    fun copyText(text: String?) {
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    fun addChangedListener(listener: ClipboardManager.OnPrimaryClipChangedListener) {
        clipboard.addPrimaryClipChangedListener(listener)
    }

    fun removeChangedListener(listener: ClipboardManager.OnPrimaryClipChangedListener) {
        clipboard.removePrimaryClipChangedListener(listener)
    }
}
