/*
 * Sets how an update is prompted: interval, style code and message text.
 */
package com.talderex.lib_offline_res_match.bean

class UpdateStrategy {
    //弹框间隔时间
    var promptInterval = 0

    //1弹框提示，2静默更新，3强制更新
    var promptStyle = 0

    //弹框提示文案
    var promptMessage = ""
}
