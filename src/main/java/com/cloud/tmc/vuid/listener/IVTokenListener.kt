/*
 * Callback delivering a token with a fetched-from-network flag, or a failure code.
 */
package com.cloud.tmc.vuid.listener

interface IVTokenListener {
    fun onSuccess(vtoken: String?,fromNetwork: Boolean)
    fun onFailure(code:Int, msg: String?)
}
