/*
 * Posts a caller-supplied JSON body to the host's version endpoint on a lazily created, shared
 * OkHttp client and reports the result through HttpCallback. The call is enqueued, so both
 * callbacks run on an OkHttp worker thread rather than the caller's thread. A network error, a
 * non-200 status, a Gson parse error or a null parse result each end in onFailure, and only a
 * parsed entity reaches onSuccess.
 */
package com.example.lib_app_debug_log.other

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

object HttpRequestManager {
    private val client: OkHttpClient by lazy { OkHttpClient() }
    private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * appId has a default but comes before grayParamJson, so callers that keep the default must
     * name the last argument, e.g. checkNewVersionSupportGray(host, cb, grayParamJson = json).
     */
    fun checkNewVersionSupportGray(host: String, httpCallback: HttpCallback<VersionCheckEntity>, appId: String = Global.APP_PACKAGE_NAME, grayParamJson:String) {
        val url = "$host/api/app/version?appId=$appId"
        Log.d("VersionCheckWithGray", "url:$url")
        Log.d("VersionCheckWithGray", "grayParam:$grayParamJson")

        val body = grayParamJson.toRequestBody(JSON)
        val request: Request = Request.Builder().apply {
            url(url)
            post(body)
        }.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                httpCallback.onFailure(e)
            }
            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                if (code == 200) {
                    val result = response.body?.string()?: ""
                    var resultEntity: VersionCheckEntity? = null
                    try {
                        resultEntity = com.google.gson.Gson().fromJson(result, VersionCheckEntity::class.java)
                    } catch (e: java.lang.Exception) {
                        httpCallback.onFailure(e)
                        return
                    }
                    // onSuccess runs only when parsing yields a non-null entity; an empty body goes to onFailure.
                    resultEntity?.let {
                        httpCallback.onSuccess(it)
                    } ?: httpCallback.onFailure(RuntimeException("checkNewVersion exception:empty body"))
                } else {
                    // Only this branch closes the response explicitly; in the 200 branch, string()
                    // reads the body to its end and closes it.
                    response.close()
                    httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code$code"))
                }
            }
        })

    }
}
