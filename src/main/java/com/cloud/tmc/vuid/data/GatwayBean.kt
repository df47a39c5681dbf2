/*
 * Gateway error payload with a string code and message, both defaulting to empty.
 */
package com.cloud.tmc.vuid.data

data class GatwayBean(

    val error_code: String = "",

    val error_message: String? = ""
)
