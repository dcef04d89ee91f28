/*
 * Looks up the row container and both text views once per holder, so PoiAdapter's binding can set
 * text and click handling without repeating view lookups.
 */
package com.braranor.web_container.page.map

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.braranor.web_container.R

class MyViewHolder(rootView: View) : BaseViewHolder(rootView) {
    val llItemMain = rootView.findViewById<View>(R.id.ll_item_main)
    val textTitle = rootView.findViewById<TextView>(R.id.text_title)
    val textSubTitle = rootView.findViewById<TextView>(R.id.text_title_sub)
}
