package com.braranor.web_container.view.map

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braranor.web_container.R

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var mTextView : TextView
    var mLine : View

    init {
        // Both ids must exist in the item layout; a missing one throws here.
        mTextView = itemView.findViewById(R.id.text_content)
        mLine = itemView.findViewById(R.id.v_line)
    }
}
