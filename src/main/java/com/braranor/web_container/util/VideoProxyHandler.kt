/*
 * Keeps one lazily created video cache proxy server for the whole process. It is built from the
 * first caller's application context.
 */
package com.braranor.web_container.util

import android.content.Context
import com.danikula.videocache.HttpProxyCacheServer

object VideoProxyHandler {
    private var proxy: HttpProxyCacheServer? = null
    private fun newProxy(context: Context): HttpProxyCacheServer {
        return context.applicationContext.let { HttpProxyCacheServer(it) }
    }

    /**
     * Later calls return the existing server and ignore their context argument. The null check is
     * not synchronized.
     */
    fun getProxy(context:Context): HttpProxyCacheServer {
        if (proxy == null) {
            proxy = newProxy(context)
        }
        return proxy!!
    }
}
