/*
 * Checks DownloadUtil against an in-process JDK HttpServer on a random loopback port. One path
 * serves a fixed 200,000-byte zip and another answers 404. The listener is a latch-backed Result,
 * and the test thread waits up to 10 s for either terminal callback before it checks the path,
 * content type, file bytes and progress values. A free but closed port also checks the case where
 * the connection itself fails.
 */
package com.talderex.lib_offline_res_match

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.talderex.lib_offline_res_match.util.DownloadUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadUtilTest {

    /**
     * Bytes repeat 0..250 (index 251 is 0 again), so a truncated or shifted copy fails
     * assertArrayEquals.
     */
    private val payload = ByteArray(200_000) { (it % 251).toByte() }
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val dir: File = Files.createTempDirectory("dl").toFile()

    /**
     * Success and failure both count the latch down, so await returns on whichever comes first.
     * progress keeps every value in the order it was reported.
     */
    private class Result : DownloadUtil.OnDownloadListener {
        val done = CountDownLatch(1)
        val progress = mutableListOf<Int>()
        var path: String? = null
        var type: String? = null
        var error: String? = null
        override fun onDownloadSuccess(path: String, contentType: String) { this.path = path; type = contentType; done.countDown() }
        override fun onDownloading(progress: Int) { this.progress.add(progress) }
        override fun onDownloadFailed(eStr: String) { error = eStr; done.countDown() }
    }

    @Before
    fun startServer() {
        // Port 0 lets the OS choose a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/pkg/html-ume-homepage.zip") { ex ->
            ex.responseHeaders.add("Content-Type", "application/zip")
            // The response declares the exact length of the payload before the body is written.
            ex.sendResponseHeaders(200, payload.size.toLong())
            ex.responseBody.use { it.write(payload) }
        }
        // A length of -1 sends the 404 with no body.
        server.createContext("/missing.zip") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun downloadsWithProgressAndReportsPathAndContentType() {
        val r = Result()
        // The query string must not end up in the saved name: the expected file is
        // html-ume-homepage.zip inside dir.
        DownloadUtil.get().download("$base/pkg/html-ume-homepage.zip?t=1", dir.absolutePath, r)
        assertTrue(r.done.await(10, TimeUnit.SECONDS))
        assertEquals(null, r.error)
        assertEquals(File(dir, "html-ume-homepage.zip").absolutePath, r.path)
        assertEquals("application/zip", r.type)
        assertArrayEquals(payload, File(r.path!!).readBytes())
        // Progress must arrive more than once, never go down, and end at exactly 100.
        assertTrue(r.progress.size > 1)
        assertEquals(r.progress.sorted(), r.progress)
        assertEquals(100, r.progress.last())
    }

    @Test
    fun reportsFailureForAMissingFileAndAnUnreachableServer() {
        val missing = Result()
        // The fourth argument names the target file, and a failed download must not leave it
        // behind.
        DownloadUtil.get().download("$base/missing.zip", dir.absolutePath, missing, "p.zip")
        assertTrue(missing.done.await(10, TimeUnit.SECONDS))
        assertTrue(missing.error != null && missing.path == null)
        assertTrue(!File(dir, "p.zip").exists())

        // a port on which nothing listens
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val down = Result()
        // The closed socket's port refuses the connection, and that must still end in
        // onDownloadFailed with no path.
        DownloadUtil.get().download("http://127.0.0.1:$port/pkg/a.zip", dir.absolutePath, down)
        assertTrue(down.done.await(10, TimeUnit.SECONDS))
        assertTrue(down.error != null && down.path == null)
    }
}
