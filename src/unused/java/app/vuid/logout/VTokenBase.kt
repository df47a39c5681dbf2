/*
 * Keeps the virtual token, vuid and suid both in SessionStore and in its shared preferences, and
 * sends logout requests. The logout method runs on the thread pool, reads the access token, clears
 * the local session and then posts the logout. LogoutCallback passes the result on to the
 * listener.
 */
package app.vuid.logout

import com.tmc.network.HttpRequestor
import com.tmc.utils.ThreadPoolUtil
import app.vuid.sdk.core.listener.LogoutListener
import app.vuid.sdk.core.SessionStore

abstract class VTokenBase {
    fun logout(listener: LogoutListener?) {
        ThreadPoolUtil.getInstance()?.executeRunable {
            doLogout(this, listener)
        }

    }

    /**
     * Resets the in-memory values and the persisted keys that saveToken, saveVuid and saveSuid
     * write, and sets vTokenTime back to 0.
     */
    fun clearSession() {
        with(SessionStore) {
            setVToken("")
            SessionStore.vuid = ""
            SessionStore.suid = ""
            preferences.sharedPreferences.edit().putString("vTokenInfo", "").apply()
            preferences.sharedPreferences.edit().putString("vtoken_suid", "").apply()
            preferences.sharedPreferences.edit().putString("vtoken_vuid", "").apply()
            preferences.sharedPreferences.edit().putLong("vTokenTime", 0).apply()
        }
    }

    private fun doLogout(base: VTokenBase, listener: LogoutListener?) {
        val headers = mutableMapOf<String, String>()
        // The access token is sent as a header, and the request has no body.
        headers["access-token"] = SessionStore.getAccessToken()

        // Local session is dropped before the server is told about the logout
        base.clearSession()


        HttpRequestor.getInstance()?.postJSON(
            "https://api.vuidservice.example/vuidservice/member/v1/consumer/virtualUser/cmd/loginOut", headers,
            null,
            null,
            LogoutCallback(listener)
        )
    }


    fun getStoredToken(): String? {
        return with(SessionStore) {
            // Also copies the persisted token into SessionStore, where a null value is stored as
            // an empty string. The nullable result goes back unchanged to callers such as doLogin.
            val token = preferences.sharedPreferences.getString("vTokenInfo", "")
            setVToken(token ?: "")
            token
        }
    }

    fun saveToken(vToken: String) {
        with(SessionStore) {
            setVToken(vToken)
            preferences.sharedPreferences.edit().putString("vTokenInfo", vToken).apply()
            // vTokenTime records when the token was saved, in epoch milliseconds.
            preferences.sharedPreferences.edit().putLong("vTokenTime", System.currentTimeMillis())
                .apply()


        }
    }

    fun saveVuid(vuid: String) {
        with(SessionStore) {
            SessionStore.vuid = vuid
            preferences.sharedPreferences.edit().putString("vtoken_vuid", vuid).apply()
        }
    }

    fun saveSuid(suid: String) {
        with(SessionStore) {
            SessionStore.suid = suid
            preferences.sharedPreferences.edit().putString("vtoken_suid", suid).apply()
        }
    }
}
