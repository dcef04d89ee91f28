/*
 * Tests the scan page's three entry routes: a camera scan opened by the router, an image path in
 * the intent, and the launcher shortcut. Each camera flow runs in a fixed order. The scan page
 * starts the camera page for a result, scanFrom builds that camera activity from the recorded
 * intent, and the camera finishes with a result. Scan.returnResult then feeds that result back to
 * the scan page and drains the looper. A router scan's result is read from the on_scan_code_result
 * channel, which setUp seeds with a marker string so each test sees only what its own run wrote.
 */
package com.braranor.web_container.page

import android.Manifest
import android.app.Application
import android.content.Intent
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.util.ActivityStackUtil
import com.ixmeto.scanlib.XsScanActivity
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class ScanQRcodeActivityTest {

    /**
     * Getters, not stored values: each access asks Robolectric or the bus anew.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val channel get() = LiveDataBus.get().getAliveOwnerChannel("on_scan_code_result")

    @Before
    fun setUp() {
        ContextDep.init(app)
        channel.value = "nothing posted"
    }

    private class Scan(val page: ScanQRcodeActivity, val camera: XsScanActivity, val request: Intent) {
        /** Hands the camera page's result back to the scan page, as the system does when it closes. */
        fun returnResult() {
            // The camera must have finished itself first; otherwise its result code and result
            // intent are not final.
            assertTrue(camera.isFinishing)
            // request is the camera's starting intent, which Robolectric matches to the pending
            // for-result start and its request code.
            shadowOf(page).receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
            ShadowLooper.idleMainLooper()
        }
    }

    /** The camera page [page] opened for its result. */
    private fun scanFrom(page: ScanQRcodeActivity): Scan {
        // Takes the latest for-result start; checking the request code ties it to the scan request
        // and not to some other launch.
        val forResult = shadowOf(page).nextStartedActivityForResult
        assertEquals(XsScanActivity.CODE_REQUEST_SCAN, forResult.requestCode)
        return Scan(page, Robolectric.buildActivity(XsScanActivity::class.java, forResult.intent).setup().get(), forResult.intent)
    }

    /** Opens the scan page through the router, as a web page's scanCode does. */
    private fun openScanPage(): Scan {
        val intent = routeTo(NativePageRegister.PrePageName.NATIVE_SCAN_QRCODE)
        return scanFrom(Robolectric.buildActivity(ScanQRcodeActivity::class.java, intent).setup().get())
    }

    @Test
    fun scannedCodeIsPostedWithTheEnv() {
        val scan = openScanPage()
        scan.camera.deliverScanResult("https://shop.example/item?id=7")
        scan.returnResult()
        // The scanned URL already has a query, so the env is joined with &. For example,
        // ...item?id=7 becomes ...item?id=7&env=<current env>.
        assertEquals("https://shop.example/item?id=7&env=${OfflinePkgSaveSpUtil.getEnv()}", channel.value)
        assertTrue(scan.page.isFinishing)
    }

    @Test
    fun closingTheCameraPostsNoResult() {
        val scan = openScanPage()
        scan.camera.onBackPressed()
        scan.returnResult()
        // Backing out of the camera is expected to replace the setUp marker with null.
        assertNull(channel.value)
    }

    @Test
    fun qrCodeInAnImageOpensItsUrlInAWebPage() {
        val png = qrPng("https://shop.example/qr", File(app.cacheDir, "qr.png"))
        // With imgPath set, the page decodes that image instead of starting the camera, so the
        // next started activity is the web page.
        val intent = Intent(app, ScanQRcodeActivity::class.java).putExtra("imgPath", png.path)
        val page = Robolectric.buildActivity(ScanQRcodeActivity::class.java, intent).setup().get()
        val web = shadowOf(page).nextStartedActivity
        assertEquals(NativeWebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://shop.example/qr", web.getStringExtra("urlFromScanActivity"))
    }

    @Test
    fun launcherShortcutScanOpensTheCodesUrlInAWebPage() {
        // The permission page is expected to move straight on once these three permissions are
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Set up before any activity is built, so the lifecycle callbacks see every activity
        // created below.
        ActivityStackUtil.initLifeCycleCallbacks(app)
        val pre = Robolectric.buildActivity(PrePermissionActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // The shortcut page is built from whatever intent the permission page started.
        val scan = scanFrom(Robolectric.buildActivity(ScanQRcodeActivityForShortcut::class.java, shadowOf(pre).nextStartedActivity).setup().get())
        scan.camera.deliverScanResult("https://shop.example/s")
        scan.returnResult()
        // Unlike the router flow, the shortcut flow opens a web page with the code's URL as
        // scanned, with no env added.
        val web = shadowOf(scan.page).nextStartedActivity
        assertEquals(NativeWebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://shop.example/s", web.getStringExtra("urlFromScanActivity"))
    }
}
