/*
 * Use value for the code; ordinal starts at 0, not 1.
 */
package com.talderex.lib_offline_res_match.consts

/**
 * 更新策略 promptStyle：1弹框提示，2静默更新，3强制更新
 */
enum class PromptStyle(val value: Int) {
    POP(1),
    SILENCE(2),
    FORCE(3)
}
