/*
 * Tests system bridge actions: clipboard, soft-input mode, dialing, browser and app intents,
 * settings, the file chooser, and a native text input dialog. Outgoing intents are read from the
 * activity's shadow with nextStartedActivity or nextStartedActivityForResult. Answers that arrive
 * later are read from the page's last evaluated script after the main looper is idled.
 */
package com.braranor.web_container

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import android.widget.EditText
import com.ixmeto.mixture.startApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** J25: clipboard, keyboard, phone, settings, browser, other apps, file chooser. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SystemActionsTest {

    @Before
    fun setUp() {
        startApp()
    }

    @After
    fun tearDown() = WebPage.closeAll()

    @Test
    fun clipboardKeyboardAndIntents() {
        val page = WebPage.open("https://page.example/a.html")
        val app = shadowOf(WebPage.app)
        page.post("""{"id":1,"name":"saveClipboardContent","args":{"content":"单号 A-1"}}""")
        // The text saved under id 1 is read back with id 2, in the same args shape.
        assertEquals("""XSBridge.Core.callbackJs({id:2, status:true, args:{"content":"单号 A-1"}})""",
            page.post("""{"id":2,"name":"getClipboardContent","args":{}}"""))

        page.post("""{"id":3,"name":"updateKeyboardAutoAdaption","args":{"enable":false}}""")
        // softInputMode also carries state bits, so only the adjust bits selected by the mask are
        // compared.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
            page.activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)

        page.post("""{"id":4,"name":"makePhoneCall","args":{"phoneNo":"10086"}}""")
        // makePhoneCall opens the dialer with a tel: URI and does not place the call.
        shadowOf(page.activity).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:10086", it.dataString) }
        page.post("""{"id":5,"name":"openBrowser","args":{"url":"https://www.example.com/"}}""")
        assertEquals("https://www.example.com/", shadowOf(page.activity).nextStartedActivity.dataString)
        page.post("""{"id":6,"name":"openApp","args":{"scheme":"weixin://dl/scan"}}""")
        assertEquals("weixin://dl/scan", shadowOf(page.activity).nextStartedActivity.dataString)
        // The package is not installed, so neither the activity nor the application starts
        // anything.
        page.post("""{"id":7,"name":"openApp","args":{"packageName":"com.not.installed"}}""")
        assertNull(shadowOf(page.activity).nextStartedActivity)
        assertNull(app.nextStartedActivity)
        page.post("""{"id":8,"name":"openSysSetting","args":{}}""")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page.activity).nextStartedActivity.action)
    }

    @Test
    fun fileChooserNeedsStorageAndNativeInputAnswers() {
        val page = WebPage.open("https://page.example/a.html")
        page.post("""{"id":1,"name":"selectLocalFile","args":{"accept":"application/pdf"}}""")
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(WebPage.app).nextStartedActivity.action)
        val request = shadowOf(page.activity).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED; a refused storage permission answers id 1 with
        // status false.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        WebPage.idle()
        assertEquals("XSBridge.Core.callbackJs({id:1, status:false, args:{}})", page.lastJs())

        shadowOf(WebPage.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Once READ_EXTERNAL_STORAGE is granted, the chooser opens at once.
        page.post("""{"id":2,"name":"selectLocalFile","args":{"accept":"application/pdf"}}""")
        val chooser = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The accept value becomes the MIME type of the intent wrapped inside the chooser.
        assertEquals("application/pdf", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val file = File(WebPage.app.cacheDir, "contract.pdf").apply { writeText("%PDF-1.4") }
        // Delivers a file URI as the chooser's result. The callback then lists the file's absolute
        // path in an array.
        shadowOf(page.activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        WebPage.idle()
        assertEquals("""XSBridge.Core.callbackJs({id:2, status:true, args:["${file.absolutePath}"]})""", page.lastJs())

        // needNativeInput is passed as the string "true", and the answer echoes all three args.
        page.post("""{"id":3,"name":"showKeyboard","args":{"needNativeInput":"true","textContent":"","dataTypeAuthor":"text"}}""")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.window!!.decorView.findViewById<EditText>(android.R.id.edit) ?: findEdit(dialog)).setText("备注")
        // Pressing the positive button answers id 3 with textContent replaced by the text typed
        // into the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        WebPage.idle()
        assertEquals("""XSBridge.Core.callbackJs({id:3, status:true, args:{"needNativeInput":"true","textContent":"备注","dataTypeAuthor":"text"}})""", page.lastJs())
    }

    /**
     * Searches the dialog's view tree depth first and returns the first EditText. It is used when
     * no view has android.R.id.edit, and the !! throws if there is none.
     */
    private fun findEdit(dialog: AlertDialog): EditText {
        fun find(v: android.view.View): EditText? = v as? EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(dialog.window!!.decorView)!!
    }
}
