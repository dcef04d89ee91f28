/*
 * Keeps a list of live Activities in creation order by registering lifecycle callbacks on the
 * Application: an Activity is added when created and removed when destroyed. Both getters return
 * copies, so a caller that iterates them is unaffected by later changes. initLifeCycleCallbacks
 * should run once, since each call registers another listener and every Activity would then be
 * added once per listener.
 */
package com.braranor.web_container.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.braranor.web_container.core.ContainerLogPrintHelper

object ActivityStackUtil {

    const val TAG = "ActivityStackUtilTag"

    /**
     * Only the lifecycle callbacks below change this list.
     */
    private val activityStack: ArrayList<Activity> = ArrayList()

    /**
     * A read-only snapshot; currentStackClone gives a mutable copy of the same entries.
     */
    val currentStack get() = activityStack.toList()

    val currentStackClone get() = mutableListOf<Activity>().apply { addAll(activityStack.toList()) }

    fun initLifeCycleCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activityStack.add(activity)
                ContainerLogPrintHelper.d(TAG, "$activity-> Created: || 一共有： ${activityStack.size}")
                loopActivityRecords()
            }

            override fun onActivityDestroyed(activity: Activity) {
                activityStack.remove(activity)
                ContainerLogPrintHelper.d(TAG, "$activity-> Destroyed || 一共有： ${activityStack.size}")
            }

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

        })
    }

    /**
     * Logs each tracked Activity; it runs after every creation.
     */
    fun loopActivityRecords() {
        activityStack.forEach {
            ContainerLogPrintHelper.d("loopActivityRecords", it.toString())
        }
    }

}
