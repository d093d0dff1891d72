package com.cysavan.hiarlog

import android.content.Context

class HiARLog {

    var context: Context? = null
    var serverUrl = ""

    // The one call an app makes before creating an EventManager.
    fun init(context: Context, serverUrl: String) {
        this.context = context.applicationContext
        this.serverUrl = serverUrl
    }

    companion object {
        val instance by lazy { HiARLog() }
    }
}
