/*
 * Zips the log directory and posts the archive as a multipart form to a feedback endpoint,
 * allowing at most one attempt per cooldown window. Control flows from uploadBusinessLog to the
 * compress step, then uploadLogFile, doUpload and upload. upload enqueues the request on OkHttp
 * and returns at once, so success, failure and deletion of the archive happen later on an OkHttp
 * thread and are reported only through logs and toasts. lastUploadTime is plain shared state read
 * and written without locking.
 */
package com.example.lib_app_debug_log.util

import android.content.Context
import android.os.Vibrator
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.example.lib_app_debug_log.other.Global
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

object UploadLogUtil {
    /**
     * Created on first upload; only connect and write timeouts are raised.
     */
    private val mOkHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        // 超时设置
        builder.connectTimeout(100, TimeUnit.SECONDS)
        builder.writeTimeout(150, TimeUnit.SECONDS)
        builder.build()
    }
    /**
     * uploadLogFile passes uid as mobile and deviceId as userId, and userName carries the file
     * name; callers here always supply url.
     */
    private fun doUpload(
        mobile:String,
        file: File,
        userId: String,
        version: String,
        url: String = "http://feedback.example/api/upload/addFeedback"
    ) {
        Log.d("doUploadTag", "收到上传请求" + file.absolutePath)
        if (!file.exists() || !file.isFile) {
            Log.d("doUploadTag", "日志文件不存在")
            ToastUtils.showLong("日志文件不存在")
            return
        }

        // These values are sent twice, as request headers and again as form fields in upload.
        val headerMap = mapOf(
            "userId" to userId,
            "userName" to file.name,
            "mobile" to mobile,
            "version" to version
        )

        // Passing true deletes the zip after a successful upload, so the next upload call
        // compresses again from Global.savePath.
        upload(
            file,
            "YOUR_APP_ID",
            url,
            headerMap,
            { resJson, fileName, fileSize ->
                Log.d("doUploadTag", "上传成功 " + file.absolutePath + " 大小为:" + fileSize + " 返回json是:" + resJson)
                ToastUtils.showLong( "日志发送成功")
            },
            {
                Log.d("doUploadTag", "上传失败  " + file.absolutePath + " 原因是：" + it)
                ToastUtils.showLong("日志发送失败")
            },
            true
        )
    }

    /**
     * 0 lets the first call pass the cooldown check, because current epoch milliseconds are far
     * above the cooldown.
     */
    private var lastUploadTime  = 0L

    private var cooldownMillis = 30000


    /**
     * @param succCallback 第一个参数 resJson 响应体
     * 第二个参数 fileName 文件名
     * 第三个参数 fileSize 文件大小
     * @param failCallback 第一个参数 失败原因
     * @param autoDeleteSrcFile 上传成功后是否自动删除源文件
     */
    private fun upload(
        file: File, appId: String, url: String,
        headerMap: Map<String, String>,
        succCallback: (resJson: String, fileName: String, fileSize: Long) -> Unit,
        failCallback: (e: String) -> Unit,
        autoDeleteSrcFile: Boolean = false
    ) {
        // Takes the text after the last slash, so a path ending in /logs/app.zip gives app.zip.
        val fileName = file.path.substring(file.path.lastIndexOf("/") + 1)
        val fileBody =
            file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        //创建MultipartBody.Builder，用于添加请求的数据
        val body = MultipartBody.Builder().run {
            setType(MultipartBody.FORM) //表单类型
            addFormDataPart("feedbackFile", fileName, fileBody) //添加文件
            addFormDataPart("appId", appId)
            // A missing key sends an empty string instead of omitting the field.
            addFormDataPart("userId", headerMap["userId"] ?: "")
            addFormDataPart("userName", headerMap["userName"] ?: "")
            addFormDataPart("mobile", headerMap["mobile"] ?: "")
            addFormDataPart("version", headerMap["version"] ?: "")
            build()
        }
        val request = Request.Builder().run {
            url(url)
            headerMap.forEach {
                addHeader(it.key, it.value)
            }
            post(body)
            build()
        }
        mOkHttpClient.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    failCallback(e.toString())
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        // A successful response with no body returns without calling either
                        // callback.
                        val resObj = response.body ?: return
                        val resStr = resObj.string()
                        Log.d("doUploadTag", resStr)
                        // The length is read before the optional delete, so the reported size is
                        // that of the uploaded file.
                        succCallback(resStr, fileName, file.length())
                        if (autoDeleteSrcFile) {
                            //上传完成后删除源文件
                            val isDeleteSuccess = file.delete()
                            Log.d("doUploadTag", "原文件${file.absolutePath} 删除 ${if (isDeleteSuccess) "成功" else "失败"}")
                        } else {
                            Log.d("doUploadTag", "不必删除原文件 ${file.absolutePath}")
                        }
                    } else {
                        // Any non-2xx status goes to failCallback, with the numeric code at the
                        // start of the message.
                        val code = response.code
                        println(code)
                        response.close()
                        failCallback(response.code.toString() + " " + response.body)
                    }
                }

            })

    }

    /**
     * A regular file is sent once; for a directory, each direct child that is a regular file is
     * sent as its own request, and subdirectories are not entered. A missing path returns
     * silently.
     */
    private fun uploadLogFile(path: String, uid: String, deviceId: String, host: String) {
        //上传地址
        val url = "${host}/api/upload/addFeedback"
        val dir = File(path)
        if (!dir.exists()) {
            return
        }
        if (dir.isFile) {
            val uploadFile = File("${path}");
            val version = AppUtils.getAppVersionName()
            doUpload(uid, uploadFile, deviceId, version,url)
        } else {
            val files = dir.listFiles()
            if (files.isNullOrEmpty()) {
                return
            }
            files.forEach {
                val uploadFile = File(it.absolutePath);
                if (uploadFile.exists() && uploadFile.isFile) {
                    val version = AppUtils.getAppVersionName()
                    doUpload(uid, uploadFile, deviceId, version,url)
                }
            }
        }
    }
    /**
     * 公开的日志上传入口
     */
    fun uploadBusinessLog(uid: String, deviceId: String, host: String,context:Context? = null):Boolean {

        // Example: the last attempt was at 10,000 and now is 25,000; 15,000 is below 30,000, so
        // the toast reports 15000ms remaining and the call returns false.
        val now = System.currentTimeMillis()
        if (now - lastUploadTime < cooldownMillis) {
            ToastUtils.showShort("日志发送过于CD中，剩余 ${cooldownMillis - (now - lastUploadTime)}ms")
            return false
        }
        // Set before compressing so a second tap during this call is rejected; the catch below
        // resets it.
        lastUploadTime = now

        try {
            // Pattern: wait 100 ms, vibrate 10 ms, pause 1000 ms, vibrate 100 ms; -1 means no
            // repeat. A failure here is only printed and does not stop the upload.
            context?.let {
                (it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(longArrayOf(100, 10, 1000, 100), -1) // 震动提示
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Global.compressDir is joined to the name with no separator, so it must end with one;
            // a package of com.example.app gives com.example.app.zip.
            val zipFileName = AppUtils.getAppPackageName() ?: "xxx"
            //压缩原日志文件
            com.elvishew.xlog.LogUtils.compress(Global.savePath, Global.compressDir + zipFileName + ".zip")
            //上传压缩日志文件
            uploadLogFile("${Global.compressDir}${zipFileName}.zip",uid,deviceId,host)
            // Shown once the request is queued; true means the upload started, not that it
            // succeeded.
            ToastUtils.showLong("日志开始发送")

        } catch (e: Exception) {
            e.printStackTrace()
            // 未发送，不占用冷却时间
            lastUploadTime = 0L
            return false
        }
        return true
    }

}
