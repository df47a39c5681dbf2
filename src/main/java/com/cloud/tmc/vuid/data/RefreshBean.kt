/*
 * Token refresh result carrying the new vuid token, which may be null.
 */
package com.cloud.tmc.vuid.data

data class RefreshBean(
    val newVuidToken: String?
)
