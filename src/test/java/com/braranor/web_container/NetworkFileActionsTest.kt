/*
 * Runs the network and file actions against a JDK HttpServer on a loopback port chosen by the
 * system. The echo handler reflects method, raw query, the X-Tag header and the body as JSON. The
 * upload handler records headers and body and picks its reply from the query. The files handler
 * serves a fixed payload. Replies arrive on other threads, so the tests wait with awaitJs for the
 * reply matching an id instead of reading lastJs.
 */
package com.braranor.web_container

import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import com.braranor.web_container.core.WebPageFragment
import com.sun.net.httpserver.HttpServer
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** J23: sendRequest, upload, download, saveData and previewFile against a local server. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NetworkFileActionsTest {

    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Each upload's selected headers and body are recorded in arrival order.
     */
    private val uploads = mutableListOf<Pair<Map<String, String?>, String>>()
    /**
     * A 50,000-byte payload whose bytes cycle through 0 to 126, compared byte for byte after
     * download.
     */
    private val video = ByteArray(50_000) { (it % 127).toByte() }

    @Before
    fun setUp() {
        startApp()
        // Port 0 lets the system choose a free port, and base is built from the actual port once
        // the server has started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/echo") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The body is inserted raw, so a JSON body appears as an object and an empty body
            // becomes null. A missing header gives the string "null", as the id 2 reply shows.
            val reply = """{"method":"${ex.requestMethod}","query":"${ex.requestURI.rawQuery ?: ""}","tag":"${ex.requestHeaders.getFirst("X-Tag")}","body":${body.ifEmpty { "null" }}}"""
            // A length of 0 sends a chunked response of unknown length.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(reply.toByteArray()) }
        }
        server.createContext("/upload") { ex ->
            val headers = listOf("Authorization", "deviceId", "Content-Type").associateWith { ex.requestHeaders.getFirst(it) }
            uploads.add(headers to ex.requestBody.readBytes().toString(Charsets.UTF_8))
            // "?fail" gets code 5001 with success false, "?text" gets plain text, and any other
            // query gets code 1001 with a list of URLs.
            val reply = if (ex.requestURI.rawQuery == "fail") """{"code":5001,"message":"busy","data":null,"success":false}"""
            else if (ex.requestURI.rawQuery == "text") "Bad Gateway"
            else """{"code":1001,"message":"ok","data":["https://cdn.example/u/a.txt"],"success":true}"""
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(reply.toByteArray()) }
        }
        server.createContext("/files/") { ex ->
            ex.sendResponseHeaders(200, video.size.toLong())
            ex.responseBody.use { it.write(video) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() {
        WebPage.closeAll()
        // Stops the server at once, without waiting for exchanges still in progress.
        server.stop(0)
    }

    @Test
    fun sendRequestGetPostAndNetworkFailure() {
        val page = WebPage.open("https://page.example/a.html")
        page.post("""{"id":1,"name":"sendRequest","args":{"url":"$base/api/echo","method":"GET","header":{"X-Tag":"t"},"params":{"q":"商品","n":2}}}""")
        // GET params go into the query string: 商品 is percent-encoded as UTF-8 and n=2 is sent as
        // text. The header is passed through as X-Tag.
        assertEquals("""XSBridge.Core.callbackJs({id:1, status:true, args:{"method":"GET","query":"q=%E5%95%86%E5%93%81&n=2","tag":"t","body":null}})""",
            page.awaitJs("id:1"))
        page.post("""{"id":2,"name":"sendRequest","args":{"url":"$base/api/echo","method":"POST","params":{"a":1}}}""")
        // POST params are sent as a JSON body and the query stays empty.
        assertEquals("""XSBridge.Core.callbackJs({id:2, status:true, args:{"method":"POST","query":"","tag":"null","body":{"a":1}}})""",
            page.awaitJs("id:2"))

        // Binding and then closing a socket gives a port with no listener, so the request fails
        // and the reply has status false with empty args.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        page.post("""{"id":3,"name":"sendRequest","args":{"url":"http://127.0.0.1:$closed/api","method":"GET"}}""")
        assertEquals("XSBridge.Core.callbackJs({id:3, status:false, args:{}})", page.awaitJs("id:3"))
    }

    @Test
    fun uploadDownloadSaveAndPreview() {
        // The token action supplies the Authorization header, which is checked on the recorded
        // upload.
        WebPageFragment.setTokenAction { "Bearer t1" }
        val page = WebPage.open("https://page.example/a.html")
        val file = File(WebPage.app.cacheDir, "a.txt").apply { writeText("hello upload") }
        // Shared args; the later variants replace only the URL or the path in this string.
        val upload = """"url":"$base/upload","header":{"deviceId":"d1"},"path":"${file.absolutePath}","params":{"biz":"order"},"fileKey":"file""""
        page.post("""{"id":1,"name":"upload","args":{$upload}}""")
        // url is taken from the server's data list and fileName from the file. size is 12, the
        // byte length of "hello upload".
        assertEquals("""XSBridge.Core.callbackJs({id:1, status:true, args:{"url":"https://cdn.example/u/a.txt","fileName":"a.txt","size":12}})""",
            page.awaitJs("id:1"))
        val (headers, body) = uploads.single()
        assertEquals("Bearer t1", headers["Authorization"])
        assertEquals("d1", headers["deviceId"])
        assertTrue(headers["Content-Type"]!!.startsWith("multipart/form-data"))
        assertTrue(body.contains("name=\"biz\"") && body.contains("order") && body.contains("filename=\"a.txt\"") && body.contains("hello upload"))

        // a reply that is not code 1001 is a failure
        page.post("""{"id":2,"name":"upload","args":{${upload.replace("/upload", "/upload?fail")}}}""")
        // A reply with a code other than 1001 is passed back unchanged as args.
        assertEquals("""XSBridge.Core.callbackJs({id:2, status:false, args:{"code":5001,"message":"busy","data":null,"success":false}})""",
            page.awaitJs("id:2"))
        // so is a reply that is not JSON, e.g. an error page
        page.post("""{"id":7,"name":"upload","args":{${upload.replace("/upload", "/upload?text")}}}""")
        // A body that is not JSON comes back as a msg string.
        assertEquals("""XSBridge.Core.callbackJs({id:7, status:false, args:{msg:"Bad Gateway"}})""", page.awaitJs("id:7"))
        page.post("""{"id":3,"name":"upload","args":{${upload.replace(file.absolutePath, file.absolutePath + ".missing")}}}""")
        // Only the failure shape is checked for the missing file; the message text after msg is
        // not compared.
        assertTrue(page.awaitJs("id:3").startsWith("XSBridge.Core.callbackJs({id:3, status:false, args:{msg:'"))

        // a video also goes to the gallery (the system MediaStore, here Robolectric's content resolver)
        val gallery = ByteArrayOutputStream()
        // Output for the MediaStore video row with id 1 is captured, so the copy written to the
        // gallery can be compared.
        shadowOf(WebPage.app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        page.post("""{"id":4,"name":"download","args":{"url":"$base/files/report.mp4"}}""")
        // The downloaded file at savePath and the gallery copy must both equal the 50,000-byte
        // payload.
        val saved = Regex(""""savePath":"([^"]+)"""").find(page.awaitJs("id:4, status:true"))!!.groupValues[1]
        assertTrue(File(saved).readBytes().contentEquals(video))
        assertTrue(gallery.toByteArray().contentEquals(video))

        page.post("""{"id":5,"name":"saveData","args":{"fileName":"note.json","data":{"k":"值"}}}""")
        val path = Regex(""""path":"([^"]+)"""").find(page.awaitJs("id:5, status:true"))!!.groupValues[1]
        // The data object is written as JSON text to the file at the returned path.
        assertEquals("""{"k":"值"}""", File(path).readText())

        page.post("""{"id":6,"name":"previewFile","args":{"url":"$base/files/doc.pdf"}}""")
        // The preview reply arrives before the chooser starts, so the test polls until an activity
        // has been started.
        page.awaitJs("id:6, status:true")
        var started: Intent? = null
        WebPage.await("the chooser") { started = shadowOf(page.activity).nextStartedActivity; started != null }
        val chooser = started!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a VIEW intent whose type is application/pdf for the .pdf download.
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
    }
}
