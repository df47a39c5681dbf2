/*
 * Handles the federated login response. On success it stores the token, vuid and suid through the
 * manager, reports the new token to every listener queued in the manager's pendingLogins, and then
 * empties that queue.
 */
package app.vuid.login

import com.cloud.tmc.vuid.data.BaseBean
import com.cloud.tmc.vuid.data.LoginBean
import com.cloud.tmc.vuid.listener.IVTokenListener
import com.google.gson.reflect.TypeToken
import app.vuid.sdk.core.network.ResponseCallback
import java.lang.reflect.Type

class LoginCallback(val manager: VTokenManager, val listener: IVTokenListener?) :
    ResponseCallback<LoginBean>() {
    override fun onSuccess(bean: BaseBean<LoginBean>) {
        // Missing fields are stored as empty strings, so a response with null data clears the
        // stored token, vuid and suid.
        manager.saveToken(bean.data?.vuidToken ?: "")
        manager.saveVuid(bean.data?.vuid ?: "")
        manager.saveSuid(bean.data?.suid ?: "")
        for (iVTokenListener in manager.pendingLogins) {
            iVTokenListener?.onSuccess(bean.data?.vuidToken, true)
        }
        manager.pendingLogins.clear()

    }

    /**
     * On failure every queued login listener is told, and the queue is cleared first.
     */
    override fun onFailure(fail: BaseBean<Any>) {
        val waiting = manager.pendingLogins.toList()
        manager.pendingLogins.clear()
        waiting.forEach { it?.onFailure(fail.code, fail.message) }

    }

    override fun getResponseType(): Type {
        return LoginBeanToken().type
    }


    class LoginBeanToken : TypeToken<BaseBean<LoginBean>>() {

    }
}
