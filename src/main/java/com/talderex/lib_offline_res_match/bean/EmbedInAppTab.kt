package com.talderex.lib_offline_res_match.bean

/**
 * 嵌入app的原生tab
 */
class EmbedInAppTab {
    // tab下标
    var index = 0

    // tab标题
    var title = ""

    // tab正常时图标
    var normalIcon = ""

    // tab选中时图标
    var selectIcon = ""
}
