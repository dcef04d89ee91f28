package com.braranor.web_container.bean

/**
 * 保存成功
 */
data class SaveVideoSuccessResult(val savePath: String)
