/*
 * Installs itself as the process-wide uncaught exception handler and keeps the handler that was
 * there before. For a non-null throwable it collects device info, logs the stack trace, sleeps two
 * seconds and exits the app, so the previous handler never runs. The previous handler gets the
 * call only when the throwable is null.
 */
package com.ixmeto.mixture.crash

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.AppUtils

class CrashCollectHandler : Thread.UncaughtExceptionHandler {
    var mDefaultHandler: Thread.UncaughtExceptionHandler? = null
    var mContext: Context? = null

    companion object {
        val instance: CrashCollectHandler by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { CrashCollectHandler() }
    }

    /**
     * Must be called before crashes can be caught here, since it records whichever default handler
     * is installed at that moment for delegation.
     */
    fun init(pContext: Context) {
        mContext = pContext
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        if (!handleException(e) && mDefaultHandler != null) {
            mDefaultHandler!!.uncaughtException(t, e)
        }
    }

    private fun handleException(ex: Throwable?): Boolean {
        if (ex == null) {
            return false
        }
        CrashLogSaveUtil.collectDeviceInfo(mContext)
        Log.e("crashTag", Log.getStackTraceString(ex))
        // The crashing thread blocks two seconds and then the app exits, so returning true
        // afterwards only matters if the exit does not end the process.
        exitAppDelay()
        return true
    }

    private fun exitAppDelay() {
        try {
            Thread.sleep(2000)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        AppUtils.exitApp()
    }

}
