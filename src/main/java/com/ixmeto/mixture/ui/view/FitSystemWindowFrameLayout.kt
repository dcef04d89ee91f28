/*
 * Lays out children in a FrameLayout and passes the window insets to every child, instead of
 * stopping at the first child that consumes them. It also asks for insets again whenever a child
 * is added, so children added after the window's first dispatch still get them. Each child decides
 * for itself whether to apply the insets.
 */
package com.ixmeto.mixture.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.core.view.ViewCompat

/**
 * 通过分发 Insets，此 FrameLayout 允许容器子项启用状态栏或导航栏填充。
 * 子 View 决定是否在自己的 View 中应用 Insets。
 */
class FitSystemWindowFrameLayout : FrameLayout {


    constructor(context: Context) :super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    @RequiresApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        // Without this request, a child added later would get no insets until something else
        // triggered a new dispatch.
        ViewCompat.requestApplyInsets(child)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun dispatchApplyWindowInsets(insets: WindowInsets): WindowInsets {
        var tempInsets = super.dispatchApplyWindowInsets(insets)
        // The check uses the original insets, and each child gets those same insets rather than a
        // sibling's result. With three children, dispatch goes to 0, 1 and 2, and child 2's result
        // is returned.
        if (!insets.isConsumed) {
            if (childCount > 0) {
                var i = 0
                while (true) {
                   val next = i + 1
                    tempInsets = getChildAt(i).dispatchApplyWindowInsets(insets)
                    if (next >= childCount) {
                        break
                    }
                    i = next
                }
            }
        }
        return tempInsets
    }
}
