/*
 * Tests that page-control messages posted through the XSBridge interface of a
 * NativeWebViewActivity change that page's title bar, reload its WebView, block the back key, and
 * start or finish activities. Each test opens pages with WebPage.open and posts JSON messages of
 * the form id, name, args. It then checks one of three things: the script the page got back, the
 * state of its views, or Robolectric's record of started intents and finishing activities. setUp
 * starts the app before every test, and tearDown destroys each page opened and stops the app, so
 * no page carries over into the next test.
 */
package com.braranor.web_container

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.braranor.web_container.page.NativeWebViewActivity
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

/** J22: page-control actions change the native page, open and close pages. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PageControlActionsTest {

    @Before
    fun setUp() {
        startApp()
    }

    /**
     * Pages left alive would stay live owners of the process-wide LiveDataBus in the next test, so
     * each one opened is destroyed here even when the test failed.
     */
    @After
    fun tearDown() = WebPage.closeAll()

    @Test
    fun titleBarStyleAndReload() {
        val page = WebPage.open("https://page.example/a.html")
        val root = page.fragment.requireView()
        // post idles the main looper before it returns, so the title view already shows the new
        // text when it is read.
        page.post("""{"id":1,"name":"setPageTitle","args":{"title":"订单"}}""")
        assertEquals("订单", root.findViewById<TextView>(R.id.tv_title).text.toString())

        page.post("""{"id":2,"name":"setTailingAction","args":{"title":"分享"}}""")
        val tailing = root.findViewById<TextView>(R.id.tv_tailing)
        assertEquals(View.VISIBLE, tailing.visibility)
        // Clicking the tailing view answers the message that set it up: the callback carries id 2,
        // the id of setTailingAction, and not a new id.
        tailing.performClick()
        WebPage.idle()
        assertEquals("XSBridge.Core.callbackJs({id:2, status:true, args:{}})", page.lastJs())

        // The bar is checked as visible first, so the GONE after style 2 proves the style change
        // hid it and also removed the root view's top padding.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.fl_title_bar).visibility)
        page.post("""{"id":3,"name":"setPageStyle","args":{"style":2}}""")
        assertEquals(View.GONE, root.findViewById<View>(R.id.fl_title_bar).visibility)
        assertEquals(0, root.paddingTop)

        page.post("""{"id":4,"name":"reloadPage","args":{}}""")
        // ShadowWebView counts reload calls, so exactly one reload means the action reloaded once
        // and no other step did.
        assertEquals(1, page.shadow.reloadInvocations)
    }

    @Test
    fun backBlockAndPagesOpenedAndClosed() {
        val first = WebPage.open("https://page.example/a.html")
        // A second page is opened so that popBackTo below has an earlier page to return to.
        val page = WebPage.open("https://page.example/b.html")
        page.post("""{"id":9,"name":"shouldBlockPopGesture","args":{"block":true}}""")
        // With the block flag set, the back key does not finish the activity; the page instead
        // gets the success callback for id 9, the shouldBlockPopGesture message.
        page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        WebPage.idle()
        assertEquals("XSBridge.Core.callbackJs({id:9, status:true, args:{}})", page.lastJs())
        assertFalse(page.activity.isFinishing)

        page.post("""{"id":10,"name":"pushPage","args":{"username":"u","url":"https://page.example/c.html","style":2}}""")
        // nextStartedActivity takes the oldest intent started on the application and removes it
        // from the queue.
        val pushed = shadowOf(WebPage.app).nextStartedActivity
        assertEquals(NativeWebViewActivity::class.java.name, pushed.component!!.className)
        assertTrue(pushed.getStringExtra("jumpParams")!!.contains("\"url\":\"https://page.example/c.html\""))

        // popBackTo with the first page's URL finishes the page above it and leaves the first page
        // open.
        page.post("""{"id":11,"name":"popBackTo","args":{"url":"https://page.example/a.html"}}""")
        assertTrue(page.activity.isFinishing)
        assertFalse(first.activity.isFinishing)

        // replaceCurrent starts a new page for d.html and finishes the page that asked for it.
        first.post("""{"id":12,"name":"replaceCurrent","args":{"username":"u","url":"https://page.example/d.html"}}""")
        assertTrue(shadowOf(WebPage.app).nextStartedActivity.getStringExtra("jumpParams")!!.contains("d.html"))
        assertTrue(first.activity.isFinishing)
    }

    @Test
    fun popRootNeedLoginAndBack() {
        val root = WebPage.open("https://page.example/a.html")
        val page = WebPage.open("https://page.example/b.html")
        // While the WebView reports history, triggerBackPressed goes back inside the WebView once
        // and keeps the activity.
        page.shadow.setCanGoBack(true)
        page.post("""{"id":1,"name":"triggerBackPressed","args":{}}""")
        assertEquals(1, page.shadow.goBackInvocations)
        assertFalse(page.activity.isFinishing)
        // With no history left, popBack finishes the activity itself.
        page.shadow.setCanGoBack(false)
        page.post("""{"id":2,"name":"popBack","args":{}}""")
        assertTrue(page.activity.isFinishing)

        root.post("""{"id":3,"name":"needLogin","args":{}}""")
        // needLogin opens the Flutter route author/login in a BoostFlutterActivity.
        assertEquals("author/login", shadowOf(WebPage.app).nextStartedActivity.getStringExtra(BoostFlutterActivity.EXTRA_URL))
        root.post("""{"id":4,"name":"popRoot","args":{}}""")
        assertTrue(root.activity.isFinishing)
    }
}
