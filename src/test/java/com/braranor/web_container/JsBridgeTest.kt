/*
 * Robolectric tests of the bridge message path. Each test opens a page, posts JSON messages
 * carrying id, name and args, and checks the JavaScript evaluated back. Replies go through
 * callbackJs with the message's id, and native events go through callJsHandler. setUp starts the
 * app and clears interceptors, and tearDown closes every page.
 */
package com.braranor.web_container

import com.braranor.web_container.core.MethodInterceptor
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import org.junit.Assert.assertEquals
import com.ixmeto.mixture.startApp
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** J20: page -> native through XSBridge.postMessage, native -> page through callbackJs / callJsHandler. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class JsBridgeTest {

    @Before
    fun setUp() {
        startApp()
        // filterActionMap is static and shared. Without clearing it, the getValue interceptor from
        // the second test would answer getValue in the first.
        MethodInterceptor.filterActionMap.clear()
    }

    @After
    fun tearDown() = WebPage.closeAll()

    @Test
    fun messageIsAnsweredByIdAndNativeEventsReachThePage() {
        val page = WebPage.open("https://page.example/a.html")
        // Opening a page already sends webViewWillAppear with inited 0.
        assertEquals("""window.XSBridge.Core.callJsHandler({"name":"webViewWillAppear","args":{"inited":0}})""", page.lastJs())

        page.post("""{"id":1,"name":"saveValue","args":{"key":"bridge_k","value":"v1"}}""")
        // The value saved by message 1 is read back under the same key, so the reply to id 2
        // carries "v1".
        assertEquals("""XSBridge.Core.callbackJs({id:2, status:true, args:"v1"})""",
            page.post("""{"id":2,"name":"getValue","args":{"key":"bridge_k"}}"""))

        // A login_state of 1 maps to loginNotify and 0 maps to signOutNotify. idle lets the posted
        // LiveData value reach its observer before lastJs is read.
        LiveDataBus.get().getAliveOwnerChannel<Int>("login_state").postValue(1)
        WebPage.idle()
        assertEquals("""window.XSBridge.Core.callJsHandler({"name":"loginNotify","args":{}})""", page.lastJs())
        LiveDataBus.get().getAliveOwnerChannel<Int>("login_state").postValue(0)
        WebPage.idle()
        assertEquals("""window.XSBridge.Core.callJsHandler({"name":"signOutNotify","args":{}})""", page.lastJs())
    }

    @Test
    fun unknownActionMalformedMessageAndInterceptor() {
        val page = WebPage.open("https://page.example/a.html")
        assertEquals("XSBridge.Core.callbackJs({id:5, status:false, args:{}})",
            page.post("""{"id":5,"name":"noSuchAction","args":{}}"""))

        // nothing to answer: no id can be read
        page.post("""{"id":6,"name":""")
        page.post("""{"id":7}""")
        // lastJs is still the id 5 reply, which shows that neither the truncated message nor the
        // message without a name produced any JavaScript.
        assertEquals("XSBridge.Core.callbackJs({id:5, status:false, args:{}})", page.lastJs())

        // an interceptor registered for a name answers before the delegate
        MethodInterceptor.filterActionMap["getValue"] = { args, reply -> reply("\"intercepted ${args["key"]}\"") }
        // The interceptor's reply string is placed raw as args, so it must already be JSON; here
        // that is a quoted string.
        assertEquals("""XSBridge.Core.callbackJs({id:8, status:true, args:"intercepted k"})""",
            page.post("""{"id":8,"name":"getValue","args":{"key":"k"}}"""))
    }
}
