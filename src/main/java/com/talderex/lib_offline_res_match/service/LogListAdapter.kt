/*
 * Binds each LogBean in the given list to a row inflated from item_float_log, filling the time,
 * tag and content text views.
 */
package com.talderex.lib_offline_res_match.service

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderex.lib_offline_res_match.R

/**
 * 悬浮日志窗的列表，每行：时间 tag 内容
 */
class LogListAdapter(private val list: List<LogBean>, private val context: Context) :
    RecyclerView.Adapter<LogListAdapter.LogHolder>() {

    class LogHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder, not on every bind.
         */
        val tvTime: TextView = view.findViewById(R.id.tv_log_time)
        val tvTag: TextView = view.findViewById(R.id.tv_log_tag)
        val tvContent: TextView = view.findViewById(R.id.tv_log_content)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LogHolder(LayoutInflater.from(context).inflate(R.layout.item_float_log, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: LogHolder, position: Int) {
        val log = list[position]
        holder.tvTime.text = log.time
        holder.tvTag.text = log.tag
        holder.tvContent.text = log.content
    }
}
