/*
 * Customises the JzvdStd player for NativePlayVideoActivity. Back closes that activity, and the
 * back button stays shown in normal screen mode.
 */
package com.braranor.web_container.page

import android.content.Context
import android.util.AttributeSet

import cn.jzvd.JzvdStd

class MyJzvdStd : JzvdStd {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {}

    override fun init(context: Context?) {
        super.init(context)
    }

    /**
     * This does not call super, so outside NativePlayVideoActivity, back does nothing.
     */
    override fun clickBack() {
        if (getContext() is NativePlayVideoActivity) {
            (getContext() as NativePlayVideoActivity).finish()
        }
    }

    override fun setScreenNormal() {
        super.setScreenNormal()
        backButton.visibility = VISIBLE
    }

}
