/*
 * Logs under the HiARLog tag and converts between attribute maps and JSON text with Gson.
 */
package com.cysavan.hiarlog.utils

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

object AppUtil {

    // LONG_OR_DOUBLE: an attribute 3 comes back as 3, not 3.0.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    fun printLog(msg: String) {
        Log.d("HiARLog", msg)
    }

    fun mapToJsonString(map: Map<String, Any>): String = gson.toJson(map)

    /**
     * Returns null for a null json string instead of throwing.
     */
    fun getMapForJson(json: String?): Map<String, Any>? =
        gson.fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
}
