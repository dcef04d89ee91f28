/*
 * Sends version-check requests and turns the HTTP results into HttpCallback calls. checkNewVersion
 * issues a GET through the Https helper with appId as a parameter. checkNewVersionSupportGray
 * POSTs optional gray parameters as JSON through a shared OkHttpClient. Both report success only
 * on HTTP 200, and send other codes and transport errors to onFailure.
 */
package com.ixmeto.mixture.version

import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.talderex.lib_offline_res_match.base.HttpCallback
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import com.talderex.lib_offline_res_match.util.Https
import com.ixmeto.commlib.net.bean.verion_check.VersionCheckEntity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

object HttpRequestManager {

    /**
     * Built on first use and then shared by every gray-check call.
     */
    val client: OkHttpClient by lazy { OkHttpClient() }

    fun checkNewVersion(url: String, httpCallback: HttpCallback<VersionCheckEntity>) {
        Https(url)
            .addParam("appId", AppUtils.getAppPackageName())
            .get(object : Https.ResponseCallback<VersionCheckEntity> {
                override fun onSuccess(
                    request: Request?,
                    response: Response?,
                    entity: VersionCheckEntity?,
                    code: Int
                ) {
                    // Only code 200 forwards the entity, which may still be null. Any other code
                    // becomes a RuntimeException that carries the code.
                    if (code == 200) {
                        httpCallback.onSuccess(entity)
                    } else {
                        httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code$code"))
                    }
                }

                override fun onFailure(request: Request?, exception: IOException?) {
                    httpCallback.onFailure(exception)
                }
            })
    }

    fun checkNewVersionSupportGray(
        url: String,
        httpCallback: HttpCallback<VersionCheckEntity>,
        appId: String = AppUtils.getAppPackageName(),
    ) {
        // appId defaults to the package name and is placed directly into the query string.
        val realUrl = "$url/api/app/version?appId=$appId"
        // injectGrayParamFunc is optional. When it is unset or returns null, the body is an empty
        // string, still posted with the JSON content type.
        val grayParam = OfflineUpdateHttpUtil.injectGrayParamFunc?.invoke()
        val jsonString = (if (grayParam != null) com.google.gson.Gson().toJson(grayParam) else null) ?: ""
        Log.d("VersionCheckWithGray", "url:$realUrl")
        Log.d("VersionCheckWithGray", "grayParam:$jsonString")
        val requestBody = jsonString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        val request = Request.Builder()
            .url(realUrl)
            .post(requestBody)
            .build()
        // enqueue runs the callbacks on OkHttp's dispatcher thread, not the main thread. That is
        // why AppVersionCheckUtil.showDialog posts to the main looper.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                httpCallback.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                if (code == 200) {
                    // string() reads the whole body. An empty body, a body of JSON null, or
                    // unparsable JSON all yield a null entity, which is reported as a body
                    // failure.
                    val result = response.body?.string() ?: ""
                    val entity = try {
                        com.google.gson.Gson().fromJson(result, VersionCheckEntity::class.java)
                    } catch (e: Exception) {
                        null
                    } ?: return httpCallback.onFailure(RuntimeException("checkNewVersion exception:body"))
                    httpCallback.onSuccess(entity)
                } else {
                    // The body is never read on this path, so the response is closed explicitly.
                    response.close()
                    httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code$code"))
                }
            }
        })
    }
}
