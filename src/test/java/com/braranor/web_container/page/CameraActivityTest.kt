/*
 * Tests CameraActivity on its own. It is started through routeTo with the native camera page, with
 * all three permissions granted, and a JCameraView callback is then driven by hand. The result is
 * read from the LiveDataBus channel on_open_camera_result. clearChannel puts a sentinel string
 * there before each test, so a stale result cannot make a check pass. runCamera returns whatever
 * the channel holds once the activity has been destroyed and the main looper idled.
 */
package com.braranor.web_container.page

import android.Manifest
import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import android.graphics.Bitmap
import android.graphics.Color
import com.braranor.web_container.R
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.util.ActivityStackUtil
import com.cjt2325.cameralibrary.JCameraView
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
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraActivityTest {

    private val channel get() = LiveDataBus.get().getAliveOwnerChannel("on_open_camera_result")

    @Before
    fun clearChannel() {
        channel.value = "nothing posted"
    }

    /** Opens the camera page from a page with [bean], once its permissions are granted; lets [use] act as the camera. */
    private fun runCamera(bean: CameraBean, use: (JCameraView) -> Unit): Any? {
        val app = RuntimeEnvironment.getApplication()
        // ActivityStackUtil is given the application before any activity is set up, so its
        // lifecycle callbacks see the AppCompatActivity started next.
        ActivityStackUtil.initLifeCycleCallbacks(app)
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val intent = routeTo(NativePageRegister.PrePageName.NATIVE_CAMERA_PAGE, bean)
        val controller = Robolectric.buildActivity(CameraActivity::class.java, intent).setup()
        use(controller.get().findViewById(R.id.jcameraview))
        // Each camera action must already have finished the page before it is torn down.
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // Idling runs any work still posted, so the channel holds the final result when it is
        // read.
        ShadowLooper.idleMainLooper()
        return channel.value
    }

    private fun frame() = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Test
    fun photoIsSavedAndPostedWithItsQuality() {
        val result = runCamera(CameraBean("photo", quality = "high")) { it.deliverPhoto(frame()) }
            as OpenCameraResultBean
        assertEquals("photo", result.type)
        assertEquals("high", result.quality)
        assertTrue(File(result.fileLocalPath).length() > 0)
        // For a photo, the thumbnail path is the photo file itself.
        assertEquals(result.fileLocalPath, result.thumbLocalPath)
    }

    @Test
    fun videoOfFiveSecondsWithinTheTenSecondLimitIsPostedWithItsFirstFrame() {
        val result = runCamera(CameraBean("video", videoMaxSecond = 10)) {
            // A 5000 ms clip is within the 10 second limit, so it is posted with its path
            // unchanged and a thumbnail saved from the frame.
            it.deliverVideo("/sdcard/JCamera/video_1.mp4", frame(), 5000)
        } as OpenCameraResultBean
        assertEquals("video", result.type)
        assertEquals("/sdcard/JCamera/video_1.mp4", result.fileLocalPath)
        assertTrue(File(result.thumbLocalPath).length() > 0)
    }

    @Test
    fun leavingWithTheBackButtonPostsNull() {
        // Leaving with the left button replaces the sentinel with null.
        assertNull(runCamera(CameraBean("photo")) { it.clickLeft() })
    }
}
