package com.braranor.web_container

import android.Manifest
import android.content.pm.PackageManager
import com.braranor.web_container.page.CameraActivity
import com.braranor.web_container.page.ScanQRcodeActivity
import com.braranor.web_container.router.FlutterPageRegister
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import com.idlefish.flutterboost.containers.BoostFlutterActivity
import com.ixmeto.mixture.comm.FlutterPageOpener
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

/** J28: sample://nativePage opens native pages (after their permissions), dispatch URLs, Flutter routes. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PageRouterTest {

    @Before
    fun setUp() {
        startApp()
    }

    @After
    fun tearDown() = WebPage.closeAll()

    /**
     * Passes the page's enum name and optional args through generateParamMap; the unknown-page
     * case further down builds a query map with jumpTag and jumpParams by hand instead.
     */
    private fun open(page: NativePageRegister.PrePageName, args: Any? = null) =
        PageRouter.openPageByUrl("sample://nativePage", PageRouter.generateParamMap(page.name, args))

    @Test
    fun nativePagesOpenAfterTheirPermissions() {
        // The web page is the activity on top, and its shadow is where the camera's permission
        // request is later read from.
        val web = WebPage.open("https://page.example/a.html")
        val app = shadowOf(WebPage.app)
        // The scan page opens at once, with no permission step in this test.
        assertTrue(open(NativePageRegister.PrePageName.NATIVE_SCAN_QRCODE))
        assertEquals(ScanQRcodeActivity::class.java.name, app.nextStartedActivity.component!!.className)

        // camera: asked through the current page; refused -> nothing opens
        assertTrue(open(NativePageRegister.PrePageName.NATIVE_CAMERA_PAGE, mapOf("type" to "photo")))
        WebPage.idle()
        // Robolectric records a runtime permission request as a started activity carrying the
        // REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", app.nextStartedActivity.action)
        val request = shadowOf(web.activity).lastRequestedPermission
        // The camera page asks for storage, camera and audio, in that order.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            request.requestedPermissions.toList())
        // All three answers are denied, so after idling the router starts no activity.
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(3) { PackageManager.PERMISSION_DENIED })
        WebPage.idle()
        assertNull(app.nextStartedActivity)

        // granted -> the camera page gets its jumpParams
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // With all three permissions already granted, the camera intent starts straight away, with
        // no request in between.
        assertTrue(open(NativePageRegister.PrePageName.NATIVE_CAMERA_PAGE, mapOf("type" to "photo")))
        val camera = app.nextStartedActivity
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        // The args map reaches the camera page serialized as a JSON string in the jumpParams
        // extra.
        assertEquals("""{"type":"photo"}""", camera.getStringExtra("jumpParams"))

        // an unknown page opens nothing
        assertTrue(PageRouter.openPageByUrl("sample://nativePage", mapOf("query" to mapOf("jumpTag" to "NOPE", "jumpParams" to "{}"))))
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun dispatchUrlsAndFlutterRoutes() {
        val dispatched = mutableListOf<String>()
        // The dispatcher records every URL it receives and claims only keys that contain one of
        // two prefixes.
        PageRouter.init(object : PageRouter.PageDispatch {
            override fun dispatch(url: String) = dispatched.add(url)
            override fun contains(key: String) = key.contains("sample://flutterFragmentPage") || key.contains("ume://nativeSplash")
        })
        assertTrue(PageRouter.openPageByUrl("ume://nativeSplash?from=push", emptyMap()))
        assertEquals(listOf("ume://nativeSplash"), dispatched)

        // The route must be registered and the Flutter opener set before openPageByUrl can send
        // author/login to Flutter.
        FlutterPageRegister.reg("author/login")
        PageRouter.initFlutterFunc(FlutterPageOpener)
        assertTrue(PageRouter.openPageByUrl("author/login?from=web", mapOf("phone" to "1")))
        val flutter = shadowOf(WebPage.app).nextStartedActivity
        assertEquals(BoostFlutterActivity::class.java.name, flutter.component!!.className)
        // The url extra holds the bare route, with the ?from=web query removed.
        assertEquals("author/login", flutter.getStringExtra("url"))
        // A route that is neither registered nor claimed by the dispatcher makes openPageByUrl
        // return false.
        assertFalse(PageRouter.openPageByUrl("unknown/page", emptyMap()))
    }
}
