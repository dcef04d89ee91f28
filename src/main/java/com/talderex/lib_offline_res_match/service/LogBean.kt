package com.talderex.lib_offline_res_match.service

/**
 * 悬浮日志窗的一条日志
 */
data class LogBean(val time: String, val tag: String, val content: String)
