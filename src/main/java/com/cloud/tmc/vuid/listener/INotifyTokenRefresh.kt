/*
 * Callback reporting a token refresh as success, or as an error code with a message.
 */
package com.cloud.tmc.vuid.listener

interface INotifyTokenRefresh {
    fun onSuccess()
    fun onError(code: Int, msg: String?)
}
