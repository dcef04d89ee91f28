/*
 * Tracks whether any of the app's activities is in the foreground and notifies listeners when that
 * changes. A resume switches to foreground at once. A pause only schedules a check CHECK_DELAY ms
 * later, which reports background if no resume came in between. Moving between activities (one
 * pauses, the next resumes) therefore produces no events.
 */
package com.ixmeto.mixture.comm

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 监听 APP 前后台切换：页面暂停后延时确认，页面间跳转不会被当作切到后台
 */
class ForegroundCallbacks : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onBecameForeground()

        fun onBecameBackground()
    }

    var isForeground = false
        private set
    private var paused = true
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The copy-on-write list lets a listener remove itself while being notified.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var check: Runnable? = null

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    override fun onActivityResumed(activity: Activity) {
        paused = false
        val wasBackground = !isForeground
        isForeground = true
        // Cancels any pending background check, so a quick pause followed by a resume reports
        // nothing.
        check?.let { handler.removeCallbacks(it) }
        if (wasBackground) {
            listeners.forEach { it.onBecameForeground() }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        paused = true
        check?.let { handler.removeCallbacks(it) }
        // Rechecked when it runs: a resume within the 500 ms window clears paused, so no
        // background event fires.
        val runnable = Runnable {
            if (isForeground && paused) {
                isForeground = false
                listeners.forEach { it.onBecameBackground() }
            }
        }
        check = runnable
        handler.postDelayed(runnable, CHECK_DELAY)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        const val CHECK_DELAY = 500L

        private var instance: ForegroundCallbacks? = null
        private var application: Application? = null

        /**
         * 每个 Application 只注册一次
         */
        fun init(application: Application): ForegroundCallbacks? {
            // Creates and registers only when none exists or a different Application is passed.
            // Repeated calls with the same one return the existing instance.
            if (instance == null || this.application !== application) {
                instance = ForegroundCallbacks()
                this.application = application
                application.registerActivityLifecycleCallbacks(instance)
            }
            return instance
        }

        /**
         * Returns null until init has run.
         */
        fun get(): ForegroundCallbacks? = instance
    }
}
