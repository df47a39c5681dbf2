package app.vuid.token.refresh

import app.vuid.VuidManager
import app.vuid.data.BeanCallback
import com.cloud.tmc.vuid.data.BaseBean
import com.cloud.tmc.vuid.data.LoginBean
import com.cloud.tmc.vuid.listener.IVTokenListener
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Finishes a federated login started by TokenRefresher: stores the token, vuid and suid, then
 * answers the callers waiting on it.
 */
class LoginHandler(
    private val refresher: TokenRefresher,
    private val listener: IVTokenListener?
) : BeanCallback<LoginBean>() {

    override fun getResponseType(): Type =
        object : TypeToken<BaseBean<LoginBean>>() {}.type

    override fun handleSuccess(bean: BaseBean<LoginBean>) {
        // A missing token is saved as an empty string, so the next refresh starts a new login.
        val newToken = bean.data?.vuidToken ?: ""
        refresher.saveToken(newToken)
        val vuid = bean.data?.vuid ?: ""
        VuidManager.vuidCache = vuid
        VuidManager.storage.prefs?.edit()
            ?.putString("vtoken_vuid", vuid)?.apply()
        val suid = bean.data?.suid ?: ""
        VuidManager.suid = suid
        VuidManager.storage.prefs?.edit()
            ?.putString("vtoken_suid", suid)?.apply()
        // All callers queued during the login share this result, and clearing the list lets a
        // later call start a new login.
        refresher.listeners.forEach {
            it?.onSuccess(bean.data?.vuidToken, true)
        }
        refresher.listeners.clear()
    }

    override fun handleError(fail: BaseBean<Any>) {
        // Every caller queued during the login is told of the failure. The list is cleared first,
        // so a retry started from onFailure begins a new login instead of joining this finished one.
        val waiting = refresher.listeners.toList()
        refresher.listeners.clear()
        waiting.forEach { it?.onFailure(fail.code, fail.message) }
    }
}
