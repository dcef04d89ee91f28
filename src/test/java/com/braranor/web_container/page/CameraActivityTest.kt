package com.braranor.web_container.page

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.braranor.web_container.R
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

    /** Opens the camera page with the jumpParams a web page sends, lets [use] act as the camera. */
    private fun runCamera(jumpParams: String, use: (JCameraView) -> Unit): Any? {
        val intent = Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java)
            .putExtra("jumpParams", jumpParams)
        val controller = Robolectric.buildActivity(CameraActivity::class.java, intent).setup()
        use(controller.get().findViewById(R.id.jcameraview))
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        return channel.value
    }

    private fun frame() = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Test
    fun photoIsSavedAndPostedWithItsQuality() {
        val result = runCamera("""{"type":"photo","quality":"high"}""") { it.deliverPhoto(frame()) }
            as OpenCameraResultBean
        assertEquals("photo", result.type)
        assertEquals("high", result.quality)
        assertTrue(File(result.fileLocalPath).length() > 0)
        assertEquals(result.fileLocalPath, result.thumbLocalPath)
    }

    @Test
    fun videoOfFiveSecondsWithinTheTenSecondLimitIsPostedWithItsFirstFrame() {
        val result = runCamera("""{"type":"video","videoMaxSecond":10}""") {
            it.deliverVideo("/sdcard/JCamera/video_1.mp4", frame(), 5000)
        } as OpenCameraResultBean
        assertEquals("video", result.type)
        assertEquals("/sdcard/JCamera/video_1.mp4", result.fileLocalPath)
        assertTrue(File(result.thumbLocalPath).length() > 0)
    }

    @Test
    fun leavingWithTheBackButtonPostsNull() {
        assertNull(runCamera("""{"type":"photo"}""") { it.clickLeft() })
    }
}
