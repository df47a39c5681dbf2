/*
 * Turns the result of a JSON request into a ResultCallback: success calls onSuccess and an error
 * passes on its code and message, when a callback was given.
 */
package app.vuid.token.login

import crypto.callback.ResultCallback
import app.vuid.data.BeanCallback
import com.cloud.tmc.vuid.data.BaseBean
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class LoginCallback(private val callback: ResultCallback?) : BeanCallback<Any>() {
    override fun handleSuccess(bean: BaseBean<Any>) {
        callback?.onSuccess()
    }

    override fun handleError(fail: BaseBean<Any>) {
        callback?.onFailure(fail.code, fail.message)
    }

    override fun getResponseType(): Type {
        // The anonymous TypeToken subclass keeps the generic argument at runtime, so the parser
        // sees BaseBean<Any>.
        return object : TypeToken<BaseBean<Any>>() {}.type
    }
}
