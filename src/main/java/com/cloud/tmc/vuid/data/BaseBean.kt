/*
 * Generic response envelope: code defaults to -1, data to null and message to empty.
 */
package com.cloud.tmc.vuid.data

data class BaseBean<T>(
    var code: Int = -1,

    val data: T? = null,

    val message: String? = ""
) {
    override fun toString(): String {
        return "BaseBean(code=$code, data=$data, message='$message')"
    }
}
