/*
 * Keeps the context passed to init and returns its application context; calling context() before
 * init throws, because the field is lateinit.
 */
package com.talderex.lib_offline_res_match.context

import android.content.Context

object ContextDep {

    private lateinit var application: Context

    fun context(): Context = application.applicationContext

    fun init(context: Context) {
        application = context
    }
}
