// Stand-in for the com.transsion.http client library's callback (see HttpClient.kt). The
// constructor's flag is kept for the callers' signatures; this stand-in has no use for it.
package com.transsion.http.impl

abstract class StringCallback(val flag: Boolean) {
    abstract fun onSuccess(code: Int, response: String?)
    abstract fun onFailure(code: Int, response: String?, throwable: Throwable?)
}
