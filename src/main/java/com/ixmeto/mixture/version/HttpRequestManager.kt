package com.ixmeto.mixture.version

import android.util.Log
import com.blankj.utilcode.util.d_2
import com.talderex.lib_offline_res_match.base.HttpCallback
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import com.talderex.lib_offline_res_match.util.Https
import com.ixmeto.commlib.net.bean.verion_check.VersionCheckEntity
import i.a0
import i.c0
import i.e0
import i.f0
import i.f_2
import i.g0
import i.g_2
import java.io.IOException

object HttpRequestManager {

    val client: c0 by lazy { c0() }

    fun checkNewVersion(url: String, httpCallback: HttpCallback<VersionCheckEntity>) {
        Https(url)
            .addParam("appId", d_2.d())
            .get(object : Https.ResponseCallback<VersionCheckEntity> {
                override fun onSuccess(
                    request: e0?,
                    response: g0?,
                    entity: VersionCheckEntity?,
                    code: Int
                ) {
                    if (code == 200) {
                        httpCallback.onSuccess(entity)
                    } else {
                        httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code$code"))
                    }
                }

                override fun onFailure(request: e0?, exception: IOException?) {
                    httpCallback.onFailure(exception)
                }
            })
    }

    fun checkNewVersionSupportGray(
        url: String,
        httpCallback: HttpCallback<VersionCheckEntity>,
        appId: String = d_2.d(),
    ) {
        val realUrl = "$url/api/app/version?appId=$appId"
        val grayParam = OfflineUpdateHttpUtil.injectGrayParamFunc?.invoke()
        val jsonString = (if (grayParam != null) c.i.e.f_2().r(grayParam) else null) ?: ""
        Log.d("VersionCheckWithGray", "url:$realUrl")
        Log.d("VersionCheckWithGray", "grayParam:$jsonString")
        val requestBody = f0.a_4.b(jsonString, a0.f.b("application/json; charset=utf-8"))
        val request = e0.a()
            .i(realUrl)
            .g(requestBody)
            .b()
        client.y(request).j(object : g_2 {
            override fun onFailure(call: f_2, e: IOException) {
                httpCallback.onFailure(e)
            }

            override fun onResponse(call: f_2, response: g0) {
                val code = response.i()
                if (code == 200) {
                    val result = response.a()?.j() ?: ""
                    val entity = try {
                        c.i.e.f_2().i(result, VersionCheckEntity::class.java)
                    } catch (e: Exception) {
                        null
                    } ?: return
                    httpCallback.onSuccess(entity)
                } else {
                    httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code$code"))
                }
            }
        })
    }
}
