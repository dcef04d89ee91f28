package com.braranor.web_container.util

import android.content.Context
import c.f.a.f_2

object VideoProxyHandler {
    private var proxy: f_2? = null
    private fun newProxy(context: Context): f_2 {
        return context.applicationContext.let { f_2(it) }
    }

    fun getProxy(context:Context): f_2 {
        // The first caller's application context builds the single instance, and later contexts
        // are ignored.
        if (proxy == null) {
            proxy = newProxy(context)
        }
        return proxy!!
    }
}
