/*
 * Adapter for a bottom tab bar over a shared list of TabTitle. The selected tab is held as one
 * index: setSelection rebinds every row so that only that row has isSelected, and the item's
 * selected-state drawables and colors switch with it. refreshUnReadCount changes the list entry
 * itself and rebinds just that row. A click reports the holder's current adapter position to the
 * listener.
 */
package com.ixmeto.mixture.ui.view.navigation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.container.R

/**
 * 底部导航栏：每项平分宽度，选中项图标与文字随 selected 状态变化，可显示未读数
 */
class BottomAdapter(private val context: Context, private val list: List<TabTitle>) :
    RecyclerView.Adapter<BottomAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    private var listener: OnItemClickListener? = null
    private var selection = 0

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setSelection(position: Int) {
        selection = position
        notifyDataSetChanged()
    }

    fun refreshUnReadCount(position: Int, count: Int) {
        list[position].unReadCount = count
        notifyItemChanged(position)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_tab_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_tab_title)
        val tvUnread: TextView = itemView.findViewById(R.id.tv_tab_unread)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_bottom_navigation, parent, false)
        // Before the parent is measured, the screen width is used instead; 1080 px over 4 tabs
        // gives each item 270 px, and coerceAtLeast(1) keeps an empty list from dividing by zero.
        val width = if (parent.measuredWidth > 0) parent.measuredWidth else context.resources.displayMetrics.widthPixels
        view.layoutParams.width = width / list.size.coerceAtLeast(1)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tab = list[position]
        holder.ivIcon.setImageDrawable(tab.drawable)
        // Title text and color are set only when check() passes; otherwise the row keeps whatever
        // the holder showed before.
        if (tab.check()) {
            holder.tvTitle.text = context.getString(tab.titleName)
            holder.tvTitle.setTextColor(ContextCompat.getColorStateList(context, tab.textColorStateList))
        }
        holder.tvUnread.visibility = if (tab.unReadCount > 0) View.VISIBLE else View.GONE
        // Counts above 99 show "99+", for example 150 becomes "99+"; the text is set even when the
        // badge is hidden.
        holder.tvUnread.text = if (tab.unReadCount > 99) "99+" else tab.unReadCount.toString()
        holder.itemView.isSelected = position == selection
        // adapterPosition is read at click time, so the position stays correct after rows move.
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = list.size
}
