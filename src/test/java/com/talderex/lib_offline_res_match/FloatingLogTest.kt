/*
 * Runs the floating log window through one full pass: start the service, drag the small window,
 * switch to the big window, load the exact log, filter it, and stop. ContextDep and
 * OfflinePkgSaveSpUtil are set up first, and the exact log file is deleted so only the two lines
 * written here are counted. Robolectric only records the started service intent, so the test
 * builds the service from that intent itself. It reads the windows the service adds through the
 * shadow of the WindowManager.
 */
package com.talderex.lib_offline_res_match

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.ixmeto.FloatingServiceUtil
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.TalderexLogUtil
import com.talderex.lib_offline_res_match.service.FloatingLogService
import com.talderex.lib_offline_res_match.util.LogOutputUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

/** J8: the floating log window is started and stopped, is dragged, loads the exact log and filters it by tag. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FloatingLogTest {

    @Test
    fun floatingWindowLoadsAndFiltersLogsAndStops() {
        val app: Application = ApplicationProvider.getApplicationContext()
        ContextDep.init(app)
        // The lambda supplies "uat" as the environment name, which the save paths used below
        // depend on.
        OfflinePkgSaveSpUtil.init { "uat" }
        File(OfflinePkgSaveSpUtil.exactLogSavePath).delete()
        // Without overlay permission granted here, the service would have no way to add its
        // windows.
        ShadowSettings.setCanDrawOverlays(true)

        // The first start must succeed and leave an intent for FloatingLogService in the shadow's
        // queue.
        assertTrue(FloatingServiceUtil.startFloatingButtonService())
        val started = shadowOf(app).nextStartedService
        assertEquals(FloatingLogService::class.java.name, started.component!!.className)
        // create and startCommand (flags 0, startId 1) run the service lifecycle that the shadow
        // had only recorded.
        val service = Robolectric.buildService(FloatingLogService::class.java, started).create().startCommand(0, 1)
        // Once the service is running, another start request returns false.
        assertFalse(FloatingServiceUtil.startFloatingButtonService())

        // logs written while the window is on: the offline module's and the router's
        TalderexLogUtil.logResUpdateEvent("开始请求网络离线包")
        LogOutputUtil.writeExactLogByLine("openPageByUrlTag", "sample://nativePage")

        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        // a drag that starts on the small window beside its button (the button takes its own taps) moves the window
        shadowOf(Looper.getMainLooper()).idle()
        // Window additions are posted to the main looper, so the idle before this line is needed.
        // After it, exactly one view, the small window, must be attached.
        val small = windows.views.single()
        val params = small.layoutParams as WindowManager.LayoutParams
        val x = params.x
        // The DOWN is placed on the small window away from its button and must be consumed, so the
        // MOVE that follows counts as a drag.
        assertTrue(small.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 58f, 20f, 0)))
        small.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 88f, 20f, 0))
        // The finger moves from x 58 to 88, 30 px, so the window's x must grow by exactly 30.
        assertEquals(x + 30, params.x)
        // Clicking the switch replaces the small window with the big one, and single() checks that
        // only one window remains.
        windows.views.single().findViewById<View>(R.id.cl_switch_small).performClick()
        val big = windows.views.single()
        val logs = big.findViewById<RecyclerView>(R.id.rv_logs)
        big.findViewById<View>(R.id.btn_logcat).performClick()
        // The log loads off the main thread. The loop idles the main looper and sleeps 50 ms, up
        // to 100 times (about 5 s), until both lines are shown.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (logs.adapter!!.itemCount == 2) break
            Thread.sleep(50)
        }
        assertEquals(2, logs.adapter!!.itemCount)
        big.findViewById<View>(R.id.btn_offline).performClick()
        // The offline filter keeps only the line from logResUpdateEvent.
        assertEquals(1, logs.adapter!!.itemCount)
        big.findViewById<View>(R.id.btn_router).performClick()
        // The router filter keeps only the openPageByUrlTag line.
        assertEquals(1, logs.adapter!!.itemCount)
        big.findViewById<EditText>(R.id.et_tag).setText("nothing-like-this")
        big.findViewById<View>(R.id.btn_confirm).performClick()
        // A tag that matches neither line empties the list, and "all" then brings both back.
        assertEquals(0, logs.adapter!!.itemCount)
        big.findViewById<View>(R.id.btn_all).performClick()
        assertEquals(2, logs.adapter!!.itemCount)

        // stopService must report true and record the stop. Robolectric does not destroy the
        // service itself, so destroy is called by hand, after which no window may remain and
        // isStarted must be false.
        assertTrue(FloatingServiceUtil.stopService())
        assertEquals(FloatingLogService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(windows.views.isEmpty() && !FloatingLogService.isStarted)
    }
}
