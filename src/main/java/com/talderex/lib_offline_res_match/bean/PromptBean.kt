package com.talderex.lib_offline_res_match.bean

/**
 * 弹框功能相关
 */
data class PromptBean(
    val resMd5: String,
    val enterUrl: String,
    val interval: Int,
    val message: String,
    val projectName: String
)
