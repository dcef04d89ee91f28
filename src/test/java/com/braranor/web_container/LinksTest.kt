/*
 * Checks how the page's WebViewClient routes navigation through JumpLinkHelper. A white-listed
 * host is left for the WebView to load itself, and another http host is taken over and loaded
 * explicitly. A flutter scheme link opens BoostFlutterActivity, and a tel link opens the dialer.
 * Started intents are read from the application's shadow in the order they were started.
 */
package com.braranor.web_container

import android.content.Intent
import com.braranor.web_container.commu.JumpLinkHelper
import com.idlefish.flutterboost.containers.BoostFlutterActivity
import com.ixmeto.mixture.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** J27: links the page follows go through JumpLinkHelper and the app's JumpTypes. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LinksTest {

    @Before
    fun setUp() {
        startApp()
    }

    @After
    fun tearDown() = WebPage.closeAll()

    @Test
    fun whiteHostsLoadThemselvesOthersPerJumpType() {
        val page = WebPage.open("https://page.example/a.html")
        val client = page.shadow.webViewClient
        // The host must be registered before the check; false means the WebView loads the URL
        // itself.
        JumpLinkHelper.getInstance()!!.addWhiteHost("white.example")
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://white.example/x.html"))

        // True means the client handled the URL, and lastLoadedUrl shows that it then loaded the
        // URL into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://other.example/y.html"))
        assertEquals("https://other.example/y.html", page.shadow.lastLoadedUrl)

        // The path setting becomes "childPage/setting". From the query a=1&&phone=…, only phone is
        // expected in the params map.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "flutter://app/setting?a=1&&phone=13800000000"))
        val flutter = shadowOf(WebPage.app).nextStartedActivity
        assertEquals(BoostFlutterActivity::class.java.name, flutter.component!!.className)
        assertEquals("childPage/setting", flutter.getStringExtra("url"))
        assertEquals(mapOf("phone" to "13800000000"), flutter.getSerializableExtra("params"))

        // The number is only put into the dialer with ACTION_DIAL and is not called.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:10086"))
        val dial = shadowOf(WebPage.app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)
    }
}
