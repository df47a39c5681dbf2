/*
 * Obtains a virtual user token by refreshing a stored token, or by sending a federated login when
 * no token is stored. On both paths, concurrent callers are gathered in a queue, either
 * pendingLogins or pendingRefreshes. Only the caller that finds its queue empty sends a request,
 * and the response callback notifies and clears the whole queue. A failed refresh is retried with
 * its queue carried over, and the number of tries is bounded by a counter that all refreshes
 * share.
 */
package app.vuid.login

import app.vuid.logout.VTokenBase
import com.cloud.tmc.vuid.data.BaseBean
import com.cloud.tmc.vuid.data.RefreshBean
import com.cloud.tmc.vuid.listener.IVTokenListener
import com.google.gson.reflect.TypeToken
import com.tmc.network.HttpRequestor
import com.tmc.utils.ThreadPoolUtil
import java.lang.reflect.Type
import java.util.Vector
import app.vuid.sdk.core.network.ResponseCallback
import app.vuid.sdk.core.network.WuidHelper
import app.vuid.sdk.core.SessionStore

class VTokenManager : VTokenBase() {
    /**
     * Runs doLogin on the thread pool, so the listener hears the result later from a response
     * callback, not from this call.
     */
    fun requestLogin(listener: IVTokenListener?) {
        ThreadPoolUtil.getInstance()?.executeRunable {
            doLogin(this, listener)
        }
    }

    // Listeners waiting for the request already in flight; only the first caller sends it
    val pendingLogins = Vector<IVTokenListener?>()
    val pendingRefreshes = Vector<IVTokenListener?>()
    /**
     * The waiting parameter carries listeners from a failed attempt into the retry. When a refresh
     * is already queued, this caller and the waiting listeners just join that queue, and no
     * request is sent.
     */
    fun refreshToken(
        token: String, listener: IVTokenListener?, waiting: List<IVTokenListener?> = emptyList()
    ) {
        if (pendingRefreshes.isNotEmpty()) {
            pendingRefreshes.add(listener)
            pendingRefreshes.addAll(waiting)
            return
        }
        pendingRefreshes.add(listener)
        pendingRefreshes.addAll(waiting)

        val map = mutableMapOf<String, String>()
        map["vuidToken"] = token

        HttpRequestor.getInstance()?.postJSON(
            "https://api.vuidservice.example/vuidservice/member/v1/consumer-not-login/virtualUser/cmd/refreshVuidToken", null,
            null,
            map,
            object : ResponseCallback<RefreshBean>() {
                override fun onSuccess(bean: BaseBean<RefreshBean>) {
                    saveToken(bean.data?.newVuidToken ?: "")
                    // Every refresh shares the counter, so a success resets the retry budget for
                    // later refreshes too.
                    refreshAttempts = 0
                    for (iVTokenListener in pendingRefreshes) {
                        iVTokenListener?.onSuccess(bean.data?.newVuidToken, true)
                    }
                    pendingRefreshes.clear()
                }

                // The queue is cleared before retrying; listeners that joined the failed request
                // are queued again behind this call's listener.
                override fun onFailure(fail: BaseBean<Any>) {
                    val waiting = pendingRefreshes.toList()
                    pendingRefreshes.clear()
                    // For example, the first failure sets refreshAttempts to 1 and the second sets
                    // it to 2, and both retry. The third sets it to 3, so the queued listeners get
                    // onFailure and the counter goes back to 0.
                    ++refreshAttempts
                    if (refreshAttempts < 3) {
                        // Subtracting the listener removes one occurrence of this call's listener
                        // from waiting, because the retry adds that listener again itself.
                        refreshToken(token, listener, waiting - listener)
                    } else {
                        // Every queued listener hears about the final failure.
                        waiting.forEach { it?.onFailure(fail.code, fail.message) }
                        refreshAttempts = 0
                    }

                }

                override fun getResponseType(): Type {
                    return RefreshBeanToken().type
                }
            }
        )
    }

    var refreshAttempts = 0

    class RefreshBeanToken : TypeToken<BaseBean<RefreshBean>>() {}
    companion object {
        private fun doLogin(base: VTokenManager, listener: IVTokenListener?) {
            val token = base.getStoredToken()
            // A null or empty stored token means a full login is needed. Any other stored token is
            // refreshed instead.
            if (token.isNullOrEmpty()) {

                if (base.pendingLogins.isNotEmpty()) {
                    base.pendingLogins.add(listener)
                } else {
                    base.pendingLogins.add(listener)
                    val headers = mutableMapOf(
                        "wuid" to WuidHelper.getWuid(),
                        "bindingAppId" to SessionStore.getBindingAppId(),
                        "packageName" to SessionStore.getPackageName(),
                    )


                    // The bindingUid header is sent only when SessionStore holds a non-empty
                    // value.
                    if (!SessionStore.bindingUid.isNullOrEmpty()) {
                        headers.put("bindingUid", SessionStore.bindingUid ?: "")
                    }
                    HttpRequestor.getInstance()?.postJSON(
                        "https://api.vuidservice.example/vuidservice/member/v1/consumer-not-login/virtualUser/cmd/federatedLogin",
                        null,
                        null,
                        headers,
                        LoginCallback(base, listener)
                    )
                }
            } else {
                base.refreshToken(token, listener)
            }
        }
    }


}
