/*
 * Shows a list of labelled actions, one row per DataWithActionBean. Tapping a row's text runs that
 * bean's action, and a divider line separates the rows except after the last one.
 */
package com.braranor.web_container.view.map

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.braranor.web_container.R

class OpenMapAdapter : RecyclerView.Adapter<ViewHolder>() {

    private var mData: List<DataWithActionBean>? = null

    /**
     * Does not notify the adapter, so callers must request a refresh after replacing the list; a
     * null list shows no rows.
     */
    fun setData(mData: List<DataWithActionBean>?) {
        this.mData = mData
    }

    override fun getItemCount(): Int {
        return mData?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Captures the current list, so the click listener below runs the action from the list
        // that was bound.
        val data = mData ?: return
        holder.mTextView.text = data[position].data

        // 最后一项不显示分割线
        holder.mLine.visibility = if (position == itemCount-1) View.GONE else View.VISIBLE

        holder.mTextView.setOnClickListener {
            data[position].action.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_open_map, parent, false)
        return ViewHolder(view)
    }

}
