/*
 * A Dialog with the given theme whose content is the caller-built view, set as soon as the dialog
 * is constructed.
 */
package com.ixmeto.mixture.ui.view

import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.annotation.StyleRes

/**
 * 以传入的 View 为内容的对话框 (样式如 R.style.CommDialog)
 */
class CustomMessageDialog(context: Context, view: View, @StyleRes themeResId: Int) : Dialog(context, themeResId) {
    init {
        setContentView(view)
    }
}
