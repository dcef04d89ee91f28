/*
 * Drives the web page's imageBrowser call under Robolectric with native graphics. Two QR-code PNGs
 * are written to the cache, and a page posts a message naming them with index 1. The test then
 * checks the overlay, the long-press menu, the hand-off to the scan page and the tap that closes
 * the overlay. press sends a down event and an up event with a main-looper advance between them,
 * so gesture timing follows the looper's clock rather than wall time. The app is started before
 * each test, and WebPage.closeAll runs after it.
 */
package com.braranor.web_container.page

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.braranor.web_container.R
import com.braranor.web_container.WebPage
import com.braranor.web_container.view.MyViewPagerFixed
import com.ixmeto.mixture.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ImageBrowserDelegateTest {

    @Before
    fun setUp() {
        startApp()
    }

    @After
    fun tearDown() = WebPage.closeAll()

    /**
     * Advances the paused main looper by ms of virtual time and runs whatever falls due; the 500
     * ms default gives posted UI work time to settle.
     */
    private fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A press of [ms] on an image, as PhotoView sees it (short: a tap, long: a long press). */
    private fun press(view: View, ms: Long) {
        // Both events share t as their down time, and the up event is stamped t + ms. With ms =
        // 1000 the gesture reads as held for a second, which the test treats as a long press; 50
        // stays a tap.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(ms)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }

    @Test
    fun browsedImagesQrCodeOpensItsUrl() {
        val first = qrPng("https://shop.example/first", File(WebPage.app.cacheDir, "first.png")).path
        val second = qrPng("https://shop.example/second", File(WebPage.app.cacheDir, "second.png")).path
        val page = WebPage.open("https://page.example/a.html")
        // index 1 selects the second image, so the counter reads 2/2 and the image shown is
        // second's path.
        page.post("""{"id":7,"name":"imageBrowser","args":{"index":1,"images":["$first","$second"]}}""")
        idle()
        val overlay = page.activity.findViewById<View>(R.id.cl_img_browner)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(1f, overlay.alpha)
        assertEquals("2/2", page.activity.findViewById<TextView>(R.id.tv_tag).text)

        // long press: a local image can only be scanned; the scan page reads the shown image
        val pager = page.activity.findViewById<MyViewPagerFixed>(R.id.view_pager)
        // Child 0 of the pager is pressed, yet the scan below expects second's path, the image the
        // browser opened on.
        press(pager.getChildAt(0), 1000)
        val dialog = ShadowDialog.getLatestDialog()
        // Save is hidden for a local file, and only scan stays.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_save_img).visibility)
        dialog.findViewById<View>(R.id.tv_scan_img).performClick()
        val scan = shadowOf(page.activity).nextStartedActivity
        assertEquals(second, scan.getStringExtra("imgPath"))
        // The recorded scan intent is replayed into a real ScanQRcodeActivity, which must decode
        // the PNG and start a page carrying urlFromScanActivity.
        val scanPage = Robolectric.buildActivity(ScanQRcodeActivity::class.java, scan).setup().get()
        assertEquals("https://shop.example/second", shadowOf(scanPage).nextStartedActivity.getStringExtra("urlFromScanActivity"))

        // a tap on the image closes the browser
        press(pager.getChildAt(0), 50)
        assertEquals(View.GONE, overlay.visibility)
    }
}
