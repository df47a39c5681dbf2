/*
 * Login result holding a vuid token, a vuid and a suid, each of which may be null.
 */
package com.cloud.tmc.vuid.data

data class LoginBean(
    val vuidToken: String?,

    val vuid: String?,

    val suid: String?
)
