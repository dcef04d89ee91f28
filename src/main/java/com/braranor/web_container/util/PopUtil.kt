/*
 * Shows blocking dialogs that answer browser-kernel JavaScript alert, confirm and prompt
 * callbacks. Each method first checks that the activity can still host a dialog. It then builds a
 * non-cancelable dialog whose buttons settle the passed result: confirm only, confirm or cancel,
 * or confirm with typed text or cancel.
 */
package com.braranor.web_container.util

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult

object PopUtil {

    /**
     * True means the activity is missing, finishing or destroyed. Callers then return before any
     * dialog is built, and the result is left untouched.
     */
    private fun check(activity: Activity?) = activity == null || activity.isFinishing || activity.isDestroyed

    fun doPop(activity: Activity?, msg: String?, result: JsResult) {
        if (check(activity)) return
        // The !! holds because check already returned for a null activity.
        val dialog = AlertDialog.Builder(activity!!)
            .setTitle("")
            .setMessage(msg)
            .setPositiveButton("确定") { _, _ ->
                result.confirm()
            }.setCancelable(false)
            .create()
        dialog.show()
    }

    fun doPop2(activity: Activity?, msg: String?, result: JsResult) {
        if (check(activity)) return
        val dialog = AlertDialog.Builder(activity!!)
            .setTitle("")
            .setMessage(msg)
            .setPositiveButton("确定") { _, _ ->
                result.confirm()
            }.setNegativeButton("取消") { _, _ ->
                result.cancel()
            }
            .setCancelable(false)
            .create()
        dialog.show()
    }

    fun doPop3(activity: Activity?, msg: String?, result: JsPromptResult) {
        if (check(activity)) return
        // The field's text is read only when the positive button is pressed, so the confirmed
        // value is whatever the user last typed.
        val editText = EditText(activity)
        val dialog = AlertDialog.Builder(activity!!)
            .setTitle("")
            .setMessage(msg)
            .setView(editText)
            .setPositiveButton("确定") { _, _ ->
                result.confirm(editText.text.toString())
            }.setNegativeButton("取消") { _, _ ->
                result.cancel()
            }
            .setCancelable(false)
            .create()
        dialog.show()
    }
}
