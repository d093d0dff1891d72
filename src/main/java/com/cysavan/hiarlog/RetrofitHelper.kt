/*
 * POSTs a LogBean as JSON to log/upload and decodes the reply as a BaseResponse.
 */
package com.cysavan.hiarlog

import com.cysavan.hiarlog.http.BaseResponse
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface RetrofitHelper {

    @POST("log/upload")
    suspend fun postData(@Body logBean: LogBean): BaseResponse<Any>

    companion object {
        // Built once, on first use, so HiARLog.init must set serverUrl before then, and later
        // changes to serverUrl are ignored.
        val instance: RetrofitHelper by lazy {
            Retrofit.Builder()
                .baseUrl(HiARLog.instance.serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetrofitHelper::class.java)
        }
    }
}
