/*
 * Fills the activity_show_from_wx layout from the launching intent's extras: a title, a message
 * and an optional thumbnail.
 */
package net.sourceforge.simcpux

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.ixmeto.xsyx_enterprise_intelligence.R

/**
 * Shows the message WeChat handed to the app (ShowMessageFromWX): extras showmsg_title,
 * showmsg_message and showmsg_thumb_data, put by WXEntryActivity.
 */
class ShowFromWXActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_from_wx)
        // A missing string extra yields null, which the TextView shows as empty text.
        findViewById<TextView>(R.id.tv_show_from_wx_title).text = intent.getStringExtra("showmsg_title")
        findViewById<TextView>(R.id.tv_show_from_wx_message).text = intent.getStringExtra("showmsg_message")
        // The image is set only when the byte extra exists. decodeByteArray returns null for
        // undecodable bytes, which leaves the view without a bitmap.
        intent.getByteArrayExtra("showmsg_thumb_data")?.let {
            findViewById<ImageView>(R.id.iv_show_from_wx_thumb)
                .setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size))
        }
    }
}
