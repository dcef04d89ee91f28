/*
 * Tests the web page screen as the router opens it. openThroughRouter asks PageRouter to open the
 * registered NATIVE_WEB_VIEW page with a NativeWebViewBean, checks that the started intent targets
 * NativeWebViewActivity, and opens that intent as a WebPage. back sends a back key-down and idles.
 * The tests cover title bar visibility for each style, back navigation through WebView history,
 * offline resource interception, the load-error view and inline HTML content.
 */
package com.braranor.web_container

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import com.talderex.lib_offline_res_match.core.controller.ResMatchController
import com.ixmeto.mixture.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/** J19: the web page screen, opened through the router as the code opens it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NativeWebViewPageTest {

    @Before
    fun setUp() {
        startApp()
    }

    @After
    fun tearDown() = WebPage.closeAll()

    private fun openThroughRouter(bean: NativeWebViewBean): WebPage {
        // A true result means the router handled the URL; the param map pairs the page name with
        // the bean.
        assertTrue(PageRouter.openPageByUrl("sample://nativePage",
            PageRouter.generateParamMap(NativePageRegister.PrePageName.NATIVE_WEB_VIEW.name, bean)))
        val intent = shadowOf(WebPage.app).nextStartedActivity
        assertEquals(NativeWebViewActivity::class.java.name, intent.component!!.className)
        return WebPage.open(intent)
    }

    private fun back(page: WebPage) {
        // Only the key-down event is sent, straight to the activity's onKeyDown, which decides
        // between going back in history and finishing.
        page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        WebPage.idle()
    }

    @Test
    fun urlPageWithTitleBarGoesBackInHistoryThenCloses() {
        val page = openThroughRouter(NativeWebViewBean("u", "https://page.example/home.html", WebPageStyle.NAVIGATION.value))
        assertEquals("https://page.example/home.html", page.shadow.lastLoadedUrl)
        // NAVIGATION shows the title bar, while FULL_SCREEN in the last test hides it.
        assertEquals(View.VISIBLE, page.fragment.requireView().findViewById<View>(R.id.fl_title_bar).visibility)

        // With history available, back goes back once in the WebView and leaves the activity open.
        // With no history, the next back finishes it.
        page.shadow.setCanGoBack(true)
        back(page)
        assertEquals(1, page.shadow.goBackInvocations)
        assertFalse(page.activity.isFinishing)
        page.shadow.setCanGoBack(false)
        back(page)
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun pageOpenedWithoutExtrasClosesOnBack() {
        // A bare intent with no bean still opens the page, and back then closes it.
        val page = WebPage.open(Intent(WebPage.app, NativeWebViewActivity::class.java))
        back(page)
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun offlineResourcesComeFromTheInterceptHookAndLoadErrorsShowTheErrorView() {
        val page = openThroughRouter(NativeWebViewBean("u", "https://page.example/home.html", WebPageStyle.NAVIGATION.value))
        val client = page.shadow.webViewClient
        val file = File(WebPage.app.cacheDir, "dyn.html").apply { writeText("<p>离线</p>") }
        // Both URLs map to the same local file. The hook serves them only while
        // enableCacheDynamicRes is on and the host is not in blackList.
        ResMatchController.registerDynamicPage("https://page.example/dyn.html", file.absolutePath)
        ResMatchController.registerDynamicPage("https://blocked.example/dyn.html", file.absolutePath)
        WebPageFragment.enableCacheDynamicRes = true
        WebPageFragment.blackList.add("blocked.example")
        // finally turns the static flag off again even if an assertion fails, so later code sees
        // it disabled.
        try {
            val res = client.shouldInterceptRequest(page.webView, "https://page.example/dyn.html")!!
            assertEquals("text/html", res.mimeType)
            // The response body is exactly the registered file's bytes.
            assertEquals("<p>离线</p>", res.data.readBytes().toString(Charsets.UTF_8))
            assertNull(client.shouldInterceptRequest(page.webView, "https://blocked.example/dyn.html"))
        } finally {
            WebPageFragment.enableCacheDynamicRes = false
        }
        // With the flag off, the same URL gets null and is left to the WebView.
        assertNull(client.shouldInterceptRequest(page.webView, "https://page.example/dyn.html"))

        val content = page.fragment.requireView().findViewById<ViewGroup>(R.id.fl_web_content)
        val before = content.childCount
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error view is added as one more child of the
        // content frame; clicking it removes the view and reloads once.
        client.onReceivedError(page.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://page.example/home.html")
        assertEquals(before + 1, content.childCount)
        content.getChildAt(before).performClick()
        assertEquals(before, content.childCount)
        assertEquals(1, page.shadow.reloadInvocations)
    }

    @Test
    fun htmlContentFullScreenPageKeepsBackWhenPopGestureIsDisabled() {
        // Here the bean also carries inline HTML and two flags. The HTML is loaded through
        // loadDataWithBaseURL with the bean's URL as the base.
        val page = openThroughRouter(NativeWebViewBean("u", "https://page.example/inline", WebPageStyle.FULL_SCREEN.value,
            "<html><body>你好</body></html>", true, true))
        assertEquals("<html><body>你好</body></html>", page.shadow.lastLoadDataWithBaseURL.data)
        assertEquals("https://page.example/inline", page.shadow.lastLoadDataWithBaseURL.baseUrl)
        assertEquals(View.GONE, page.fragment.requireView().findViewById<View>(R.id.fl_title_bar).visibility)
        // With this bean, back leaves the activity open.
        back(page)
        assertFalse(page.activity.isFinishing)
    }
}
