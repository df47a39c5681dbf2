/*
 * Standalone helpers for the app's language code, color brightness and opening a URI with an
 * ACTION_VIEW intent. Missing inputs lead to an empty string, 0 or no action rather than an
 * exception.
 */
package com.cloud.tmc.vuid.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.cloud.tmc.vuid.R
import com.cloud.tmc.vuid.VUID
import java.util.Locale

fun getAppLanguage(application: Application): String {
    application.resources.configuration.run {
        val local: Locale? = when {
            // From Android N the configuration holds a locale list, and its first entry is the
            // preferred locale.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> locales.get(0)
            else -> locale
        }

        return if (local != null) {
            local.language
        } else {
            ""
        }
    }
}

@ColorInt
private fun getColor(@ColorRes id: Int): Int {
    return ContextCompat.getColor(VUID.getApplication() ?: return 0, id)
}

/**
 * 判断颜色
 */
fun isLightColor(@ColorInt color: Int): Boolean {
    // Weighted luminance check. White gives 1 - 255/255 = 0, so it is light. Gray 128 gives about
    // 0.498, light. Gray 127 gives about 0.502, dark. Black gives 1, dark.
    return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5
}

fun openSchemeUrl(context: Context?, url: String?) {
    if (!url.isNullOrBlank()) {
        try {
            val schemeUri = Uri.parse(url)
            context ?: return
            val intent = Intent(Intent.ACTION_VIEW, schemeUri)
            // Starting an activity from a non-Activity context needs the new-task flag. Any
            // failure, such as no app handling the URI, shows a toast instead.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.text_uninstall_app_hint_vuid, Toast.LENGTH_LONG).show()
        }
    }
}
