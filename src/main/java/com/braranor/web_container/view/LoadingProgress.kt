/*
 * Wraps the dialog_progress layout in a RelativeLayout so code can set its loading message and
 * visibility. Every constructor inflates the layout into this view and caches the message
 * TextView, so setLoadingMessage works right after construction.
 */
package com.braranor.web_container.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.braranor.web_container.R

class LoadingProgress : RelativeLayout {

    private lateinit var mView: View
    private lateinit var tvLoading: TextView

    constructor(context: Context?) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        mView = LayoutInflater.from(context).inflate(R.layout.dialog_progress, this, true)
        tvLoading = mView.findViewById<TextView>(R.id.loading_message)
    }

    /**
     * 设置加载提示文字
     */
    fun setLoadingMessage(msg: String) {
        tvLoading.text = msg
    }

    /**
     *设置可见性
     */
    fun setViewVisibility(visibility: Int) {
        // With attachToRoot true, inflate returns the root passed in, which is this layout itself,
        // so this shows or hides the whole view.
        mView.visibility = visibility
    }
}
