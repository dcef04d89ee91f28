package com.example.lib_app_debug_log.other

import android.util.Log
import i.a0
import i.c0
import i.e0
import i.f0
import i.f_2
import i.g0
import i.g_2
import java.io.IOException

object HttpRequestManager {
    /**
     * Created on first use and shared by all requests.
     */
    private val client: c0 by lazy { c0() }
    private val JSON = a0.g("application/json; charset=utf-8")

    /**
     * Posts grayParamJson as the JSON body; appId is appended to the query string without
     * encoding.
     */
    fun checkNewVersionSupportGray(host: String, httpCallback: HttpCallback<VersionCheckEntity>, appId: String = "com.online.debug.xs", grayParamJson:String) {
        val url = "$host/api/app/version?appId=$appId"
        Log.d("VersionCheckWithGray", "url:$url")
        Log.d("VersionCheckWithGray", "grayParam:$grayParamJson")

        val body = f0.e(JSON, grayParamJson)
        val request: e0 = e0.a().apply {
            i(url)
            g(body)
        }.b()
        client.y(request).j(object : g_2 {
            override fun onFailure(call: f_2, e: IOException) {
                httpCallback.onFailure(e)
            }
            override fun onResponse(call: f_2, response: g0) {
                val code = response.i()
                // Only status 200 is parsed; any other code goes to onFailure with the code in its
                // message.
                if (code == 200) {
                    // A null result is parsed as an empty string.
                    val result = response.a()?.j()?: ""
                    var resultEntity: VersionCheckEntity? = null
                    try {
                        resultEntity = c.i.e.f_2().i(result, VersionCheckEntity::class.java)
                    } catch (e: java.lang.Exception) {
                    }
                    // onSuccess runs only when parsing yields a non-null entity.
                    resultEntity?.let {
                        httpCallback.onSuccess(it)
                    }
                } else {
                    httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code$code"))
                }
            }
        })

    }
}
