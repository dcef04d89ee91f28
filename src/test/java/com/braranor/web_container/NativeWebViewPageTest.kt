package com.braranor.web_container

import android.app.Application
import android.view.KeyEvent
import android.view.View
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J19: the web page screen, opened through the router as the code opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeWebViewPageTest {

    @Before
    fun setUp() {
        WebPage.initApp()
    }

    @After
    fun tearDown() = WebPage.closeAll()

    private fun openThroughRouter(bean: NativeWebViewBean): WebPage {
        assertTrue(PageRouter.openPageByUrl("sample://nativePage",
            PageRouter.generateParamMap(NativePageRegister.PrePageName.NATIVE_WEB_VIEW.name, bean)))
        val intent = shadowOf(WebPage.app).nextStartedActivity
        assertEquals(NativeWebViewActivity::class.java.name, intent.component!!.className)
        return WebPage.open(intent)
    }

    private fun back(page: WebPage) {
        page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        WebPage.idle()
    }

    @Test
    fun urlPageWithTitleBarGoesBackInHistoryThenCloses() {
        val page = openThroughRouter(NativeWebViewBean("u", "https://page.example/home.html", WebPageStyle.NAVIGATION.value))
        assertEquals("https://page.example/home.html", page.shadow.lastLoadedUrl)
        assertEquals(View.VISIBLE, page.fragment.requireView().findViewById<View>(R.id.fl_title_bar).visibility)

        page.shadow.setCanGoBack(true)
        back(page)
        assertEquals(1, page.shadow.goBackInvocations)
        assertFalse(page.activity.isFinishing)
        page.shadow.setCanGoBack(false)
        back(page)
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun htmlContentFullScreenPageKeepsBackWhenPopGestureIsDisabled() {
        val page = openThroughRouter(NativeWebViewBean("u", "https://page.example/inline", WebPageStyle.FULL_SCREEN.value,
            "<html><body>你好</body></html>", true, true))
        assertEquals("<html><body>你好</body></html>", page.shadow.lastLoadDataWithBaseURL.data)
        assertEquals("https://page.example/inline", page.shadow.lastLoadDataWithBaseURL.baseUrl)
        assertEquals(View.GONE, page.fragment.requireView().findViewById<View>(R.id.fl_title_bar).visibility)
        back(page)
        assertFalse(page.activity.isFinishing)
    }
}
