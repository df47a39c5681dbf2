/*
 * Turns a raw string reply into one of two abstract callbacks. A parsed bean goes to
 * handleSuccess. Transport failures, null bodies, gateway error bodies, non-200 replies and parse
 * exceptions each become a BaseBean<Any> for handleError. Subclasses supply the Gson type through
 * getResponseType.
 */
package app.vuid.data

import app.util.Logger
import com.cloud.tmc.vuid.data.BaseBean
import com.cloud.tmc.vuid.data.GatwayBean
import com.google.gson.Gson
import com.transsion.http.impl.StringCallback
import java.lang.reflect.Type

abstract class BeanCallback<T> : StringCallback(true) {
    override fun onFailure(code: Int, message: String?, e: Throwable?) {
        Logger.logException(e)
        // Transport failures use code -1 with the exception's text as message; -2, -3 and -4 below
        // mark the other local error kinds.
        handleError(BaseBean<Any>(-1, null, "$e"))
    }

    override fun onSuccess(code: Int, responseStr: String?) {
        try {
            if (responseStr == null) {
                handleError(BaseBean<Any>(-2, null, "response body is null"))
                Logger.info("onResponse body is null")
                return
            }
            // This substring check runs before the HTTP code check, so even a 200 reply whose text
            // contains error_code is handled as a gateway error.
            if (responseStr.contains("error_code")) {//新网关异常返回
                val gatewayBean =
                    Gson().fromJson<GatwayBean>(responseStr, TypeTokens.gatewayBeanType)
                //网关的鉴权数据错误
                val code = if (gatewayBean.error_code == "GW.4401") {
                    401
                } else {
                    -4
                }
                handleError(
                    BaseBean<Any>(
                        code,
                        null,
                        gatewayBean.error_message
                    )
                )
                return
            }
            if (code == 200) {
                // Only this path uses the subclass type, so getResponseType must describe the
                // whole BaseBean<T>.
                val bean: BaseBean<T> = Gson().fromJson(responseStr, getResponseType())
                handleSuccess(bean)
                return
            }
            // Non-200 bodies are parsed as a plain error bean and handed on unchanged.
            val errBean =
                Gson().fromJson<BaseBean<Any>>(responseStr, TypeTokens.baseBeanType)
            handleError(errBean)
        } catch (e: Exception) {
            Logger.info("onResponse e = $e")
            handleError(BaseBean<Any>(-3, null, "response Exception : $e"))
        }
    }

    abstract fun getResponseType(): Type

    abstract fun handleSuccess(baseBeanT: BaseBean<T>)
    abstract fun handleError(obj: BaseBean<Any>)


}
