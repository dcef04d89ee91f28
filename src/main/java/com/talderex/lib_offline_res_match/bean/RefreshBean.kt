package com.talderex.lib_offline_res_match.bean

/**
 * 离线资源相关
 */
data class RefreshBean(
    val statue: Boolean,
    val url: String,
    val progress: String
)
