package app.vuid.token.refresh

import app.vuid.VuidManager
import app.vuid.data.BeanCallback
import app.vuid.data.VuidUrls
import app.vuid.token.login.VTokenManager
import app.net.json.JsonHttpClient
import app.util.TaskExecutor
import com.cloud.tmc.vuid.data.BaseBean
import com.cloud.tmc.vuid.data.RefreshBean
import com.cloud.tmc.vuid.listener.IVTokenListener
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Vector
import java.util.concurrent.ConcurrentLinkedQueue

class TokenRefresher : VTokenManager() {

    /**
     * Counts failed refresh attempts and resets to zero once a refresh succeeds or a failure has
     * been reported.
     */
    var retryCount = 0
    /**
     * Callers waiting on one login request; an empty list means no login is in flight.
     */
    val listeners = Vector<IVTokenListener?>()
    val pendingListeners = ConcurrentLinkedQueue<IVTokenListener?>()

    fun refresh(listener: IVTokenListener?) {
        TaskExecutor.Holder.INSTANCE?.execute {
            val vuidToken = getToken()
            // With no stored token a full login is needed; otherwise the existing token is
            // refreshed.
            if (vuidToken.isNullOrEmpty()) {
                // A login request is already running; wait for its result
                if (listeners.isNotEmpty()) {
                    listeners.add(listener)
                    return@execute
                }
                listeners.add(listener)
                val url = VuidUrls.federatedLoginUrl
                val params = mutableMapOf<String, String?>().apply {
                    put("wuid", VuidUrls.gaid)
                    put("bindingAppId", VuidManager.getAppId())
                    put("packageName", VuidManager.PACKAGE_NAME)
                    // The binding uid is sent only when the host has set one with setUID.
                    if (!VuidManager.bindingUid.isNullOrEmpty()) {
                        put("bindingUid", VuidManager.bindingUid ?: "")
                    }
                }
                JsonHttpClient.Holder.INSTANCE.postJson(
                    url, null, null,
                    params, LoginHandler(this@TokenRefresher, listener)
                )
            } else {
                doRefresh(vuidToken, listener)
            }
        }
    }

    fun doRefresh(
        vuidToken: String, listener: IVTokenListener?, waiting: List<IVTokenListener?> = emptyList()
    ) {
        // A refresh request is already running; wait for its result
        if (pendingListeners.isNotEmpty()) {
            pendingListeners.offer(listener)
            pendingListeners.addAll(waiting)
            return
        }
        pendingListeners.offer(listener)
        pendingListeners.addAll(waiting)
        val url = VuidUrls.refreshTokenUrl
        val request: MutableMap<String, String?> = mutableMapOf("vuidToken" to vuidToken)
        JsonHttpClient.Holder.INSTANCE.postJson(
            url, null, null,
            request, object : BeanCallback<RefreshBean>() {
                override fun getResponseType(): Type =
                    object : TypeToken<BaseBean<RefreshBean>>() {}.type

                override fun handleSuccess(bean: BaseBean<RefreshBean>) {
                    val newToken = bean.data?.newVuidToken ?: ""
                    saveToken(newToken)
                    retryCount = 0
                    // Every caller queued during this request is answered with the same new token.
                    pendingListeners.forEach {
                        it?.onSuccess(bean.data?.newVuidToken, true)
                    }
                    pendingListeners.clear()
                }

                override fun handleError(fail: BaseBean<Any>) {
                    retryCount++
                    val waiting = pendingListeners.toList()
                    pendingListeners.clear()
                    // Up to three attempts before the failure is reported
                    if (retryCount < 3) {
                        // The callers queued behind this one wait on the retry's answer.
                        doRefresh(vuidToken, listener, waiting - listener)
                    } else {
                        // After the third failed attempt every queued caller is told of the failure.
                        waiting.forEach { it?.onFailure(fail.code, fail.message) }
                        retryCount = 0
                    }
                }
            }
        )
    }
}
