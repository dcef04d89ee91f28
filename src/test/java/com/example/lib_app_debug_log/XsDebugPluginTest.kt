/*
 * Checks two parts of the debug-log library against local HTTP servers. The first test sets the
 * package version to 3.6.0, points the BaseUrl prefs at a local version server, initialises the
 * plugin, writes one log line and waits for the log file. It then expects exactly one version
 * request, a zipped upload holding that line, and a dialog showing the server's change log and the
 * given left label. The second test answers 200 with an empty body and then with an HTML body, and
 * expects onFailure for each within 10 s.
 */
package com.example.lib_app_debug_log

import android.app.Activity
import android.app.Application
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.SPUtils
import com.elvishew.xlog.XLog
import com.example.lib_app_debug_log.core.XsDebugPlugin
import com.example.lib_app_debug_log.other.Env
import com.example.lib_app_debug_log.other.HttpCallback
import com.example.lib_app_debug_log.other.HttpRequestManager
import com.example.lib_app_debug_log.other.VersionCheckEntity
import com.sun.net.httpserver.HttpServer
import localserver.VersionServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/** J35: the version service answers "10.10.10" for the debug app id; the logs are zipped and reach the feedback service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XsDebugPluginTest {

    @Test
    fun debugCheckShowsTheDialogAndUploadsTheLogs() {
        val server = VersionServer.start()
        try {
            val app: Application = ApplicationProvider.getApplicationContext()
            // The upload's version field is expected to match this versionName.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.6.0"
            // Marks external storage as mounted so the log directory under the external app files
            // path can be used.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            // Must be in place before init and the check, since the version server's address is
            // read from the BaseUrl store under updateUrl.
            SPUtils.getInstance("BaseUrl").put("updateUrl", server.baseUrl())
            server.setVersion("com.online.debug.xs", """{"version":"10.10.10","changeLog":"已开启线上调试"}""")
            XsDebugPlugin.init(Env.UAT, "13800000000", "device-1", app)
            XLog.d("业务日志 123")
            val logDir = File(PathUtils.getExternalAppFilesPath() + "/xLog")
            // Polls up to 100 times at 50 ms, about 5 s in all, until the log directory holds a
            // file, because the log write lands after XLog.d returns.
            for (i in 0 until 100) if (logDir.listFiles().isNullOrEmpty()) Thread.sleep(50)

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            XsDebugPlugin.checkOnlineDebugMode(activity, """{"userPhone":"13800000000"}""", leftText = "关闭")
            // Waits up to 20 s for the upload; !! fails the test if none arrived.
            val upload = server.feedbacks.poll(20, TimeUnit.SECONDS)!!
            // single() also fails if more than one version request arrived. The request is
            // recorded as the app id followed by the gray parameter JSON.
            assertEquals("com.online.debug.xs {\"userPhone\":\"13800000000\"}", server.requests.single())
            assertEquals("YOUR_APP_ID", upload.fields["appId"])
            assertEquals("13800000000", upload.fields["mobile"])
            assertEquals("13800000000", upload.headers["mobile"])
            assertEquals("3.6.0", upload.fields["version"])
            assertTrue(upload.fileName.endsWith(".zip"))
            ZipFile(upload.file).use { zip ->
                assertTrue(zip.entries().toList().any { zip.getInputStream(it).reader().readText().contains("业务日志 123") })
            }

            // The dialog is posted to the main looper, so the looper is drained before the dialog
            // is looked up.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals("已开启线上调试", dialog.findViewById<TextView>(R.id.tv_change_log).text.toString())
            assertEquals("关闭", dialog.findViewById<TextView>(R.id.tv_left).text.toString())
        } finally {
            server.stop()
        }
    }

    /** A 200 answer with an empty or non-JSON body ends in onFailure, so the caller is not left waiting. */
    @Test
    fun versionAnswerWithoutJsonEndsInFailure() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = if (ex.requestURI.path.startsWith("/html")) "<html></html>".toByteArray() else ByteArray(0)
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body.
            ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            for (path in listOf("/empty", "/html")) {
                // A fresh latch for each path, so the second round cannot pass on the first
                // round's count.
                val failed = CountDownLatch(1)
                HttpRequestManager.checkNewVersionSupportGray("http://127.0.0.1:${server.address.port}$path", object : HttpCallback<VersionCheckEntity> {
                    override fun onSuccess(result: VersionCheckEntity?) {}
                    override fun onFailure(exception: Exception?) = failed.countDown()
                }, grayParamJson = "{}")
                // The path is the assertion message, so a failure names which body was not
                // reported.
                assertTrue(path, failed.await(10, TimeUnit.SECONDS))
            }
        } finally {
            server.stop(0)
        }
    }
}
