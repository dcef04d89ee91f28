package com.talderex.lib_offline_res_match.consts

/**
 * 更新策略 promptInterval：弹框的间隔
 */
enum class PromoteInterval(val value: Int) {
    // 每次启动App弹一次
    EVERY_APP_RESTART(1),
    // 每天最多一次
    EVERY_DAY_ONE_TIME(2),
    // 此版本只弹一次
    ONLY_ONE_TIME_FOR_THIS_VERSION(3)
}
