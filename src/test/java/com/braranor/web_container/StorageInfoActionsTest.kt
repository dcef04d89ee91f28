/*
 * Tests storage and info bridge actions whose answers come back from the same post call, so each
 * check compares the returned callback script. cb builds that expected script from an id, the JSON
 * args, and a status that defaults to true.
 */
package com.braranor.web_container

import android.Manifest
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

/** J21: storage and info actions answer synchronously with JSON args. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StorageInfoActionsTest {

    @Before
    fun setUp() {
        startApp()
    }

    @After
    fun tearDown() = WebPage.closeAll()

    private fun cb(id: Int, args: String, status: Boolean = true) = "XSBridge.Core.callbackJs({id:$id, status:$status, args:$args})"

    @Test
    fun valuesAreStoredReadAndRemoved() {
        val page = WebPage.open("https://page.example/a.html")
        page.post("""{"id":1,"name":"saveValue","args":{"key":"profile","value":{"name":"李雷","age":30}}}""")
        // getValueSupportObject takes the key from objectName and returns the stored object as
        // JSON.
        assertEquals(cb(2, """{"name":"李雷","age":30}"""),
            page.post("""{"id":2,"name":"getValueSupportObject","args":{"objectName":"profile"}}"""))
        // getValue returns the same stored object as a JSON string, so its inner quotes come back
        // escaped.
        assertEquals(cb(3, "\"{\\\"name\\\":\\\"李雷\\\",\\\"age\\\":30}\""),
            page.post("""{"id":3,"name":"getValue","args":{"key":"profile"}}"""))
        page.post("""{"id":4,"name":"saveValue","args":{"key":"city","value":"长沙"}}""")
        // getValueSupportObject also accepts a key arg, and a plain string value comes back
        // quoted.
        assertEquals(cb(5, "\"长沙\""), page.post("""{"id":5,"name":"getValueSupportObject","args":{"key":"city"}}"""))
        assertEquals(cb(6, "{}"), page.post("""{"id":6,"name":"removeValueFor","args":{"key":"city"}}"""))
        // After removeValueFor, reading the key answers status false with empty args.
        assertEquals(cb(7, "{}", false), page.post("""{"id":7,"name":"getValue","args":{"key":"city"}}"""))
    }

    @Test
    fun appDeviceUserAndPermissionInfo() {
        val page = WebPage.open("https://page.example/a.html")
        assertTrue(page.post("""{"id":1,"name":"getAppInfo","args":{}}""")!!
            .startsWith("""XSBridge.Core.callbackJs({id:1, status:true, args:{"appName":"企业智能","packageName":"com.ixmeto.xsyx_enterprise_intelligence""""))
        assertTrue(page.post("""{"id":2,"name":"getDeviceInfo","args":{}}""")!!.contains(""""model":"robolectric""""))
        // Only the shape of the answer is fixed; the height can be any whole number.
        assertTrue(page.post("""{"id":3,"name":"getStatusBarHeight","args":{}}""")!!.matches(Regex(""".*args:\{"height":\d+}}\)""")))

        // User data arrives through the Dart loginNotify call, and getUserInfo then reports it.
        // The integer age 30 comes back as the string "30".
        Dart.call("loginNotify", mapOf("token" to "tk-88", "uid" to "u88", "accountName" to "赵六", "deptName" to "研发部", "age" to 30))
        val user = page.post("""{"id":4,"name":"getUserInfo","args":{}}""")!!
        assertTrue(user, user.startsWith("XSBridge.Core.callbackJs({id:4, status:true, args:{") &&
            listOf(""""token":"tk-88"""", """"accountName":"赵六"""", """"deptName":"研发部"""", """"age":"30"""").all { user.contains(it) })

        // Permission id 0 reports false until CAMERA is granted and true afterwards, so id 0
        // follows the camera permission.
        assertEquals(cb(5, """{"permissionId":0,"hasPermission":false}"""),
            page.post("""{"id":5,"name":"judgeHasPermission","args":{"permissionId":0}}"""))
        shadowOf(WebPage.app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(cb(6, """{"permissionId":0,"hasPermission":true}"""),
            page.post("""{"id":6,"name":"judgeHasPermission","args":{"permissionId":0}}"""))
    }
}
