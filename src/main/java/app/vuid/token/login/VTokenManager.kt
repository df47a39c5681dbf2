/*
 * Keeps the vToken in two places: a memory copy held by VuidManager and the "vTokenInfo"
 * preference. getToken reloads the memory copy from preferences, saveToken writes both and stamps
 * the save time, and clearToken blanks the token together with the cached vuid and suid. logout
 * runs on the task executor and sends the current token to the logout URL after clearing it
 * locally.
 */
package app.vuid.token.login

import app.vuid.VuidManager
import crypto.callback.ResultCallback
import app.vuid.data.VuidUrls
import app.net.json.JsonHttpClient
import app.util.TaskExecutor

abstract class VTokenManager {

    open fun getToken(): String? {
        val prefs = VuidManager.storage.prefs
        // Falls back to an empty token when no preferences are available
        val token = if (prefs != null) prefs.getString("vTokenInfo", "") else ""
        // The memory copy is never null, but the caller can still get null back if the preference
        // lookup returns null.
        VuidManager.setvTokenCachememory(token ?: "")
        return token
    }

    open fun saveToken(vToken: String) {
        VuidManager.setvTokenCachememory(vToken)
        VuidManager.storage.prefs
            ?.edit()?.putString("vTokenInfo", vToken)?.apply()
        // The save time goes under "vTokenTime"; clearToken resets it to 0.
        val time = System.currentTimeMillis()
        VuidManager.storage.prefs?.edit()
            ?.putLong("vTokenTime", time)?.apply()
    }

    open fun clearToken() {
        VuidManager.setvTokenCachememory("")
        VuidManager.vuidCache = ""
        VuidManager.suid = ""
        VuidManager.storage.prefs?.edit()
            ?.putString("vTokenInfo", "")?.apply()
        VuidManager.storage.prefs?.edit()
            ?.putString("vtoken_suid", "")?.apply()
        VuidManager.storage.prefs?.edit()
            ?.putString("vtoken_vuid", "")?.apply()
        VuidManager.storage.prefs?.edit()
            ?.putLong("vTokenTime", 0L)?.apply()
    }

    fun logout(callback: ResultCallback?) {
        TaskExecutor.Holder.INSTANCE?.execute {
            val map: MutableMap<String, String> = HashMap()
            // The header value is read before clearToken blanks the stored and cached token, so
            // the request still carries the token being logged out.
            map["access-token"] = VuidManager.getVToken()
            clearToken()
            // Local state is already cleared whatever the server answers; LoginCallback only
            // reports the outcome.
            JsonHttpClient.Holder.INSTANCE.postJson(
                VuidUrls.logoutUrl,
                map,
                null,
                null,
                LoginCallback(callback)
            )
        }
    }
}
