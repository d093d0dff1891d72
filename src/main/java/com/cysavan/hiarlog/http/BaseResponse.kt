/*
 * Decoded upload reply; only code 200 counts as success.
 */
package com.cysavan.hiarlog.http

class BaseResponse<T>(val code: Int, val message: String?, val data: T? = null) {

    fun isSuccess() = code == 200
}
