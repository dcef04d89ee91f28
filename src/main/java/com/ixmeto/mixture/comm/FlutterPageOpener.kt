/*
 * Opens a Flutter page through FlutterBoost. It builds an opaque BoostFlutterActivity intent on a
 * new engine for the given route and parameters, then starts it from the given context, returning
 * true whichever way it starts.
 */
package com.ixmeto.mixture.comm

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.idlefish.flutterboost.containers.BoostFlutterActivity

/**
 * 打开 flutterPage
 */
object FlutterPageOpener : (String, Context, Int, Map<String, Any?>) -> Boolean {

    override fun invoke(
        path: String,
        context: Context,
        requestCode: Int,
        params: Map<String, Any?>,
    ): Boolean {
        val builder = BoostFlutterActivity.withNewEngine()
        builder.url(path)
        builder.params(params)
        builder.backgroundMode(BoostFlutterActivity.BackgroundMode.opaque)
        val intent = builder.build(context)
        // Only an Activity can start for a result, so requestCode is used only in this branch.
        if (context is Activity) {
            context.startActivityForResult(intent, requestCode)
        } else {
            // A non-Activity context has no task of its own, so the new-task flag is needed to
            // start an activity from it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
        return true
    }
}
