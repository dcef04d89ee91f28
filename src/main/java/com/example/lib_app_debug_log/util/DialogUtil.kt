/*
 * Builds and shows, on the main thread, a dialog with a version record's change log and up to two
 * optional buttons. The dialog is stored in Global.debugDialog so the button handlers can dismiss
 * it, and each call replaces that stored reference. A null label hides its button, and when both
 * labels are null the whole button row is hidden as well.
 */
package com.example.lib_app_debug_log.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.example.lib_app_debug_log.R
import com.ixmeto.mixture.ui.view.CustomMessageDialog
import com.example.lib_app_debug_log.other.Data
import com.example.lib_app_debug_log.other.Global

object DialogUtil {

    /**
     * 显示对话框，提示用户打开调试模式
     */
    internal fun showDialogToOpenDebugMode(
        data: Data,
        activity: Activity,
        leftAction: (() -> Unit)?,
        rightAction: (() -> Unit)?,
        leftText: String?,
        rightText: String?
    ) {
        // Posting to the main looper lets this be called from a background thread, since the views
        // and dialog must be touched on the UI thread.
        Handler(Looper.getMainLooper()).post {
            val inflater = try {
                LayoutInflater.from(activity)
            } catch (e: Exception) {
                null
            } ?: return@post

            val inflate = inflater.inflate(R.layout.dialog_app_open_debug, null, false)

            inflate.run {
                findViewById<TextView>(R.id.tv_change_log).text = data.changeLog.orEmpty()
                Global.debugDialog = CustomMessageDialog(activity, inflate, R.style.CommDialog).apply {
                    setCancelable(true)
                }
                Global.debugDialog?.show()

                // Views are changed after show(), which still works because the dialog wraps this
                // same inflated view.
                if (leftText == null && rightText == null) {
                    findViewById<View>(R.id.ll_btn).visibility = View.GONE
                    findViewById<View>(R.id.v_div).visibility = View.INVISIBLE
                } else {
                    findViewById<View>(R.id.ll_btn).visibility = View.VISIBLE
                    findViewById<View>(R.id.v_div).visibility = View.VISIBLE
                }

                findViewById<TextView>(R.id.tv_left).run {
                    visibility = View.GONE
                    if (leftText != null){
                        visibility = View.VISIBLE
                        text = leftText
                        // The action runs only after dismissal, so Global.debugDialog still points
                        // at the now-dismissed dialog while it runs.
                        setOnClickListener {
                            Global.debugDialog?.dismiss()
                            leftAction?.invoke()
                        }
                    }
                }
                findViewById<TextView>(R.id.tv_right).run {
                    visibility = View.GONE
                    if (rightText != null) {
                        visibility = View.VISIBLE
                        text = rightText
                        setOnClickListener {
                            Global.debugDialog?.dismiss()
                            rightAction?.invoke()
                        }
                    }
                }
            }
        }
    }

}
