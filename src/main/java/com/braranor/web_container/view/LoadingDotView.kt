/*
 * Animates a trailing ellipsis in a text view while it is attached to a window. Attaching starts a
 * looping animator that steps the text through the dots array. Detaching cancels the animator and
 * drops it, so the next attach builds a fresh one.
 */
package com.braranor.web_container.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * desc: 动作的省略号
 */
class LoadingDotView : AppCompatTextView {

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)

    private val dots = arrayOf("", ".", "..", "...", "")
    private var anim: ValueAnimator? = null

    private fun cancelAnim() {
        if (anim != null) {
            anim?.cancel()
            anim = null
        }
    }


    private fun startAnim() {
        if (anim == null) {
            // The animated value runs from 0 to 4 and indexes dots. An empty entry sits at both
            // ends, so blank text shows at the start and end of each 1.5 s cycle.
            anim = ValueAnimator.ofInt(0, dots.size - 1)
            anim?.setDuration(1500)
            anim?.repeatCount = ValueAnimator.INFINITE
            anim?.repeatMode = ValueAnimator.RESTART
            anim?.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
                text = dots[animation.animatedValue as Int]
            })
        }
        anim!!.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnim()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelAnim()
    }

}
