/*
 * Checks the native video page opened through the router. A loopback HTTP server serves a
 * 4096-byte body at /v/demo.mp4 and counts down a latch once it has written it. play routes a bean
 * or a map to the page, builds the activity, drains the main looper and returns the player view.
 * The first test expects a play to stream the http URL, and a later play to get a file: URL once
 * the server has been hit. The second test checks that a map with missing fields still opens the
 * player.
 */
package com.braranor.web_container.page

import android.app.Application
import cn.jzvd.Jzvd
import com.braranor.web_container.R
import com.braranor.web_container.router.NativePageRegister
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativePlayVideoActivityTest {

    private lateinit var server: HttpServer
    /**
     * Released by the handler after its first complete response; the first test waits on it for up
     * to 10 s.
     */
    private val served = CountDownLatch(1)
    private val video = ByteArray(4096) { it.toByte() }

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which the tests read back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v/demo.mp4") { ex ->
            ex.sendResponseHeaders(200, video.size.toLong())
            ex.responseBody.use { it.write(video) }
            served.countDown()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun play(bean: Any): MyJzvdStd {
        val intent = routeTo(NativePageRegister.PrePageName.NATIVE_PLAY_VIDEO, bean)
        val activity = Robolectric.buildActivity(NativePlayVideoActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return activity.findViewById(R.id.jz_video)
    }

    @Test
    fun httpVideoPlaysLoopingAndComesFromTheCacheNextTime() {
        val url = "http://127.0.0.1:${server.address.port}/v/demo.mp4"
        val params = NativePlayVideoBean("demo", url, "")
        val first = play(params)
        assertEquals(url, first.jzDataSource.currentUrl.toString())
        assertTrue(first.jzDataSource.looping)
        assertEquals(9, first.widthRatio)
        assertEquals(16, first.heightRatio)
        assertTrue(first.state == Jzvd.STATE_PREPARING || first.state == Jzvd.STATE_PREPARED)
        // the cache proxy fetched the video meanwhile: the next play reads the cached file
        assertTrue(served.await(10, TimeUnit.SECONDS))
        // Gives the cache a short margin after the response is written, before the second play
        // looks for a file: URL.
        Thread.sleep(300)
        val second = play(params)
        assertTrue(second.jzDataSource.currentUrl.toString().startsWith("file:"))
    }

    @Test
    fun paramsWithoutCoverImageOrUrlStillOpenThePlayer() {
        val url = "http://127.0.0.1:${server.address.port}/v/demo.mp4"
        assertEquals(url, play(mapOf("name" to "demo", "url" to url)).jzDataSource.currentUrl.toString())
        // With no url in the map, the player's current URL is expected to be the empty string, not
        // an error.
        assertEquals("", play(mapOf("coverImage" to "$url.jpg")).jzDataSource.currentUrl.toString())
    }
}
