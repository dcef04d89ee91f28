package com.ixmeto.xs_push_plugin.util

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object HttpUtils {

    private val client by lazy { OkHttpClient() }

    /**
     * Posts params as a JSON body in the background and ignores the answer. A url that cannot be
     * parsed (an empty base url, say) is only logged.
     */
    fun postInSilence(url: String, params: Map<String, Any>) {
        val request = try {
            Request.Builder().url(url)
                .post(JSONObject(params).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        } catch (e: IllegalArgumentException) {
            LogUtil.e("postInSilence: bad url $url")
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtil.e("postInSilence $url failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                LogUtil.d("postInSilence $url -> ${response.code}")
                response.close()
            }
        })
    }
}
