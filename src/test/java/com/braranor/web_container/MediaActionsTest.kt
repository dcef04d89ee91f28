/*
 * Tests actions that open another screen or component and answer later. Each test posts a message,
 * checks the started intent, then supplies the result as that screen would, through a LiveDataBus
 * channel, a library listener or the Dart stub, and checks the callbackJs reply. Intents started
 * from the application are read through started(), and intents from the page's own activity
 * through its shadow. idle runs pending main-looper work so the answer has been sent before lastJs
 * is read.
 */
package com.braranor.web_container

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braranor.web_container.page.CameraActivity
import com.braranor.web_container.page.NativePlayVideoActivity
import com.braranor.web_container.page.OpenCameraResultBean
import com.braranor.web_container.page.ScanQRcodeActivity
import com.braranor.web_container.page.map.MapActivity
import com.hailong.biometricprompt.fingerprint.FingerprintVerifyManager
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.ixmeto.mixture.Dart
import com.ixmeto.mixture.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** J24: media and device actions; native pages and Flutter answer later through LiveDataBus. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MediaActionsTest {

    @Before
    fun setUp() {
        startApp()
    }

    @After
    fun tearDown() = WebPage.closeAll()

    /**
     * A null value stands for a screen that closed without a result; the id 2 openCamera call gets
     * status false from it.
     */
    private fun deliver(channel: String, value: Any?) {
        LiveDataBus.get().getAliveOwnerChannel(channel).postValue(value)
        WebPage.idle()
    }

    /**
     * Each call removes the oldest started intent, so calls must follow the order in which actions
     * were posted.
     */
    private fun started(): Intent = shadowOf(WebPage.app).nextStartedActivity

    @Test
    fun nativePagesAndRecordingAnswerWhenTheirResultArrives() {
        shadowOf(WebPage.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val page = WebPage.open("https://page.example/a.html")
        page.post("""{"id":1,"name":"openCamera","args":{"type":"video","videoMaxSecond":10}}""")
        val camera = started()
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        // The extra is the message args plus quality "low", which the message itself did not set.
        assertEquals("""{"type":"video","videoMaxSecond":10,"quality":"low"}""", camera.getStringExtra("jumpParams"))
        deliver("on_open_camera_result", OpenCameraResultBean("video", "/v.mp4", "low", "/v.jpg"))
        // The bean's four fields come back as type, fileLocalPath, quality and thumbLocalPath.
        assertEquals("""XSBridge.Core.callbackJs({id:1, status:true, args:{"type":"video","fileLocalPath":"/v.mp4","quality":"low","thumbLocalPath":"/v.jpg"}})""", page.lastJs())
        // the camera page closed without a result
        page.post("""{"id":2,"name":"openCamera","args":{}}""")
        // The intent is consumed here only so that the scan page's intent is next in the queue.
        started()
        deliver("on_open_camera_result", null)
        assertEquals("XSBridge.Core.callbackJs({id:2, status:false, args:{}})", page.lastJs())

        page.post("""{"id":3,"name":"scanCode","args":{}}""")
        assertEquals(ScanQRcodeActivity::class.java.name, started().component!!.className)
        deliver("on_scan_code_result", "https://x.example/p?env=2")
        // The scanned text comes back unchanged as args.
        assertEquals("""XSBridge.Core.callbackJs({id:3, status:true, args:"https://x.example/p?env=2"})""", page.lastJs())

        page.post("""{"id":4,"name":"locationMapSelect","args":{"radius":"800"}}""")
        val map = started()
        assertEquals(MapActivity::class.java.name, map.component!!.className)
        // The map page receives the args exactly as posted.
        assertEquals("""{"radius":"800"}""", map.getStringExtra("jumpParams"))
        deliver("LOCATION_MAP_SELECTED", "书店(长沙-岳麓区-麓山南路)")
        assertEquals("""XSBridge.Core.callbackJs({id:4, status:true, args:"书店(长沙-岳麓区-麓山南路)"})""", page.lastJs())

        page.post("""{"id":5,"name":"playVideo","args":{"name":"v","url":"https://v.example/a.mp4","coverImage":""}}""")
        // Only the player's launch is checked; no reply is delivered for playVideo.
        assertEquals(NativePlayVideoActivity::class.java.name, started().component!!.className)

        // recording and audio are Dart's: it answers the app's calls on its channel
        val dart = mutableListOf<String>()
        // The stub records each method and its args, and answers startRecord with a path and every
        // other method with "played".
        Dart.answer { method, args -> dart += "$method $args"; if (method == "startRecord") "/rec/1.mp3" else "played" }
        page.post("""{"id":6,"name":"startRecord","args":{}}""")
        assertEquals("""XSBridge.Core.callbackJs({id:6, status:true, args:"/rec/1.mp3"})""", page.lastJs())
        page.post("""{"id":7,"name":"playAudio","args":{"url":"https://a.example/x.mp3"}}""")
        assertEquals("""XSBridge.Core.callbackJs({id:7, status:true, args:"played"})""", page.lastJs())
        // startRecord reaches Dart with type mp3 although the message args were empty, while
        // playAudio passes only the URL.
        assertEquals(listOf("startRecord {type=mp3}", "playAudio https://a.example/x.mp3"), dart)
    }

    @Test
    fun albumBrowserMapAppsLocationAndFingerprint() {
        val page = WebPage.open("https://page.example/a.html")
        page.post("""{"id":1,"name":"openPhoto","args":{"count":2}}""")
        // The photo picker is started from the page's activity, not the application, so its shadow
        // is read instead.
        assertTrue(shadowOf(page.activity).nextStartedActivity.component!!.className.contains("PictureSelector"))
        val png = File(WebPage.app.cacheDir, "shot.png")
        // A real 40x30 PNG is written so the action has an image file to read.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Calls the picker library's static result listener directly, as a user's pick would;
        // realPath points at the file and path is a content URI.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { realPath = png.absolutePath; path = "content://media/1" }))
        WebPage.idle()
        val album = page.lastJs()!!
        // The reply names shot.jpg although the source was shot.png. The regex needs at least 20
        // base64 characters and allows the escaped backslash-n breaks inside the JSON string.
        assertTrue(album, album.startsWith("""XSBridge.Core.callbackJs({id:1, status:true, args:[{"path":"""") && album.contains("shot.jpg"))
        assertTrue(Regex(""""base64":"[A-Za-z0-9+/=\\n]{20,}"""").containsMatchIn(album))

        page.post("""{"id":2,"name":"imageBrowser","args":{"index":1,"images":["https://i.example/1.png","https://i.example/2.png"]}}""")
        assertEquals(View.VISIBLE, page.activity.findViewById<View>(R.id.cl_img_browner).visibility)
        // With index 1 of two images the counter reads "2/2", so the shown position is one-based.
        assertEquals("2/2", page.activity.findViewById<TextView>(R.id.tv_tag).text.toString())

        // Installing this package lets it appear in the dialog's list of map apps.
        shadowOf(WebPage.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        page.post("""{"id":3,"name":"openMapApp","args":{"lat":"28.2","lng":"112.9","name":"书店"}}""")
        val list = findRecycler(ShadowDialog.getLatestDialog().window!!.decorView)
        // The dialog's RecyclerView has no item views until it is measured and laid out, so both
        // are done by hand at a 1080-pixel width.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        assertEquals(2, list.adapter!!.itemCount)
        list.getChildAt(0).findViewById<View>(R.id.text_content).performClick()
        val nav = shadowOf(page.activity).nextStartedActivity
        assertEquals("com.autonavi.minimap", nav.`package`)
        // The args' lng is sent as lon in the viewMap URI, and the intent targets the installed
        // package.
        assertTrue(nav.dataString!!.startsWith("androidamap://viewMap?") && nav.dataString!!.contains("lat=28.2&lon=112.9"))

        shadowOf(WebPage.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = WebPage.app.getSystemService(LocationManager::class.java)
        // GPS is enabled with a last known fix, and the reply to id 4 comes back directly from
        // post with both coordinates as strings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 28.2; longitude = 112.9; time = 1000 })
        assertEquals("""XSBridge.Core.callbackJs({id:4, status:true, args:{"longitude":"112.9","latitude":"28.2"}})""",
            page.post("""{"id":4,"name":"getLocation","args":{}}"""))

        page.post("""{"id":5,"name":"biologicalAuthentication","args":{}}""")
        assertTrue(FingerprintVerifyManager.deliver("onSucceeded"))
        // The result name returns as resString: onSucceeded gives status true and onCancel gives
        // status false.
        assertEquals("""XSBridge.Core.callbackJs({id:5, status:true, args:{"resString":"onSucceeded"}})""", page.lastJs())
        page.post("""{"id":6,"name":"biologicalAuthentication","args":{}}""")
        FingerprintVerifyManager.deliver("onCancel")
        assertEquals("""XSBridge.Core.callbackJs({id:6, status:false, args:{"resString":"onCancel"}})""", page.lastJs())
    }

    /**
     * Depth-first search. runCatching turns a leaf that is not a ViewGroup, or a group with no
     * RecyclerView, into null, and first() throws if the whole tree has none.
     */
    private fun findRecycler(view: View): RecyclerView {
        if (view is RecyclerView) return view
        val group = view as ViewGroup
        return (0 until group.childCount).asSequence().mapNotNull { runCatching { findRecycler(group.getChildAt(it)) }.getOrNull() }.first()
    }
}
