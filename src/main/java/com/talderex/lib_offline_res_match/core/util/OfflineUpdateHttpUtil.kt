/*
 * Fetches offline resource package descriptions from a configurable update server over HTTP and
 * hands the parsed JsonRootBean to an HttpCallback. Callers register a URL supplier with init, and
 * optionally a gray-parameter supplier with initGrayParamFunc, before calling either download
 * method. Both download methods get the base URL from the offlineUpdateUrl getter, which caches
 * the last supplied URL in SPUtils. Each then builds a JSON POST and enqueues it on one shared,
 * lazily created OkHttpClient. Results arrive asynchronously on OkHttp's callback thread, not on
 * the caller's thread.
 */
package com.talderex.lib_offline_res_match.core.util

import android.text.TextUtils
import com.blankj.utilcode.util.SPUtils
import com.talderex.lib_offline_res_match.base.HttpCallback
import com.talderex.lib_offline_res_match.bean.JsonRootBean
import com.talderex.lib_offline_res_match.util.LogOutputUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

object OfflineUpdateHttpUtil {

    /**
     * Null until init is called; while it is null, the URL comes from the value previously saved
     * in SPUtils.
     */
    private var getOfflineUpdateUrlFunc: (() -> String?)? = null

    /**
     * Created on first access and shared by both request methods.
     */
    val client: OkHttpClient by lazy { OkHttpClient() }

    val mockData = """{
	"data": [{
		"downloadPath": "https:\/\/static-cdn.example\/custom\/melons\/apk\/html-ume-homepage_1.0.7_1645079764042.zip",
		"fileMd5": "6db1c66216a8fda23cac5b262ee8f8fb",
		"localPath": "\/data\/user\/0\/com.example.app.uat_android\/files\/offline\/uat\/temp\/html-ume-homepage.zip",
		"manifest": {
			"effectiveDate": "",
			"embedInAppTab": null,
			"entryURL": "http:\/\/portal.example\/uat\/homepage",
			"expireDate": "",
			"indexFileName": "index.html",
			"indexPath": "dist",
			"projectName": "html-ume-homepage",
			"preLoadResources": [],
			"subRouter": [],
			"updateStrategy": {
				"promptInterval": 1,
				"promptMessage": "1. 新年皮肤下架",
				"promptStyle": 1
			},
			"version": "1.0.7"
		},
		"manifestEnvJsonContent": "",
		"manifestJsonContent": "",
		"unzipPath": "\/data\/user\/0\/com.example.app.uat_android\/files\/offline\/uat\/temp\/html-ume-homepage"
	}],
	"code": 200,
	"message": "请求成功"
}"""

    /**
     * 比如设置灰度过滤参数
     */
    var injectGrayParamFunc: (() -> HashMap<String, Any>)? = null

    fun initGrayParamFunc(injectGrayParamFunc: () -> HashMap<String, Any>) {
        this.injectGrayParamFunc = injectGrayParamFunc
    }

    /**
     * Replaces any earlier supplier; every later URL read calls it and overwrites the cached URL.
     */
    fun init(getOfflineUpdateUrlFunc: () -> String?) {
        this.getOfflineUpdateUrlFunc = getOfflineUpdateUrlFunc
    }

    /**
     * 获取资源更新的url：未设置获取方法时读取本地缓存，否则调用获取方法并缓存结果
     */
    private val offlineUpdateUrl: String
        private get() {
            var updateUrl = ""
            if (null == getOfflineUpdateUrlFunc) {
                // 离线更新的后台地址服务器
                updateUrl = SPUtils.getInstance().getString("getOfflineUpdateUrlFunc", "")
            } else {
                // A null result becomes "" and that empty string is still saved, so a later read
                // without a supplier also yields "" and requests fail fast.
                updateUrl = getOfflineUpdateUrlFunc?.invoke() ?: ""
                //先保存再用
                SPUtils.getInstance().put("getOfflineUpdateUrlFunc", updateUrl)
            }
            return updateUrl
        }

    /**
     * 1.请求资源接口
     */
    fun downloadOfflinePackageByPost(
        appId: String,
        appVersion: String,
        httpCallback: HttpCallback<JsonRootBean?>
    ) {
        val updateUrl = offlineUpdateUrl
        // Reports the failure synchronously on the caller's thread, and no request is sent.
        if (TextUtils.isEmpty(updateUrl)) {
            httpCallback.onFailure(RuntimeException("err:updateUrl is null"))
            return
        }
        val url = "$updateUrl/api/packages/listByAppId?appId=$appId&appVersion=$appVersion"
        var grayParam: HashMap<String, Any>? = null
        var grayParamStr: String = ""
        // Without an injector, grayParamStr stays empty, so the POST body is an empty string sent
        // with a JSON content type.
        if (null != injectGrayParamFunc) {
            grayParam =
                if (null != injectGrayParamFunc) injectGrayParamFunc!!.invoke() else null
            grayParamStr = com.google.gson.Gson().toJson(grayParam)
        }

        TalderexLogUtil.logResUpdateEvent("离线包更新url->$url")
        TalderexLogUtil.logResUpdateEvent("grayParam->$grayParamStr")
        LogOutputUtil.writeExactLogByLine(
            "downloadOfflinePackage",
            "grayParam->$grayParamStr"
        )
        val body = grayParamStr.toRequestBody(
            "application/json; charset=utf-8".toMediaTypeOrNull()
        )
        val request = Request.Builder()
        request.url(url)
        request.post(body)
        // enqueue returns at once; exactly one of the two overrides below reports the outcome to
        // httpCallback.
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                httpCallback.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                var resStr = response.body!!.string()
                if (null == resStr) {
                    resStr = ""
                }
                var resBean: JsonRootBean? = null
                try {
                    // A parse failure is swallowed and leaves resBean null, so a 200 response with
                    // an unparseable body still reaches onSuccess with null.
                    resBean = com.google.gson.Gson().fromJson<JsonRootBean>(resStr, JsonRootBean::class.java)
                } catch (e: Exception) {
                }
                // Only HTTP 200 counts as success; any other code reports a failure carrying the
                // code and drops whatever was parsed.
                if (response.code == 200) {
                    httpCallback.onSuccess(resBean)
                } else {
                    httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code" + response.code))
                }
            }
        })
    }

    /**
     * 2. 资源更新触发接口
     */
    fun downloadOfflinePackageByPost2(
        appId: String,
        appVersion: String,
        httpCallback: HttpCallback<JsonRootBean?>
    ) {
        val updateUrl = offlineUpdateUrl
        if (TextUtils.isEmpty(updateUrl)) {
            httpCallback.onFailure(RuntimeException("err:updateUrl is null"))
            return
        }
        val url = "$updateUrl/api/package-v2/versionByApp"
        // Starts as an empty map, so payload serializes as {} when no injector is registered.
        var grayParam: Map<String, Any>? = emptyMap()
        if (null != injectGrayParamFunc) {
            grayParam = injectGrayParamFunc?.invoke()
        }
        TalderexLogUtil.logResUpdateEvent("离线包更新url->$url")
        // Unlike the first method, all parameters travel in the JSON body, for example
        // {"clientType":"Android","appId":"a","appVersion":"1","payload":{}}, and the URL carries
        // no query string.
        val paramMap = mapOf(
            Pair("clientType", "Android"),
            Pair("appId", appId),
            Pair("appVersion", appVersion),
            Pair("payload", grayParam)
        )
        TalderexLogUtil.logResUpdateEvent("appId->$appId")
        TalderexLogUtil.logResUpdateEvent("appVersion->$appVersion")
        TalderexLogUtil.logResUpdateEvent("payload->$grayParam")
        val body = com.google.gson.Gson().toJson(paramMap).toRequestBody(
            "application/json; charset=utf-8".toMediaTypeOrNull()
        )
        val request = Request.Builder()
        request.url(url)
        request.post(body)
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                httpCallback.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val resStr = response.body!!.string()
                TalderexLogUtil.logResUpdateEvent("请求执行完毕 resStr->$resStr")
                var resBean: JsonRootBean? = null
                // Parse errors print a stack trace and yield null, which onSuccess still receives
                // if the status is 200.
                resBean = try {
                    com.google.gson.Gson().fromJson<JsonRootBean>(resStr, JsonRootBean::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                if (response.code == 200) {
                    httpCallback.onSuccess(resBean)
                } else {
                    httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code" + response.code))
                }
            }
        })
    }
}
