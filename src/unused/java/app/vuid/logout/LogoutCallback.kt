/*
 * Passes the logout response on to an optional LogoutListener, giving it the failure code and
 * message on failure. The response body is parsed as BaseBean of Any and is not inspected.
 */
package app.vuid.logout

import com.cloud.tmc.vuid.data.BaseBean
import com.google.gson.reflect.TypeToken
import app.vuid.sdk.core.network.ResponseCallback
import app.vuid.sdk.core.listener.LogoutListener
import java.lang.reflect.Type

class LogoutCallback(val callback: LogoutListener?) : ResponseCallback<Any>() {
    override fun onSuccess(bean: BaseBean<Any>) {
        callback?.onSuccess()

    }

    override fun onFailure(fail: BaseBean<Any>) {
        callback?.onFailure(fail.code, fail.message)
    }

    override fun getResponseType(): Type {
        return LogoutBeanToken().type
    }


    class LogoutBeanToken : TypeToken<BaseBean<Any>>() {

    }
}
