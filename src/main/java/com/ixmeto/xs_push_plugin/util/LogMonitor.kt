/*
 * Turns result codes from alias bind, alias unbind and tag set command messages into localized
 * text and logs them at error level under XS_PUSH_TAG. The three code handlers follow one pattern:
 * start from an unknown-exception string id, parse code as an int, replace the id for known codes,
 * then resolve it through context resources. feedbackResult needs no Context and logs the feedback
 * fields unchanged. The object keeps no state between calls.
 */
package com.ixmeto.xs_push_plugin.util

import android.content.Context
import android.util.Log

import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import com.ixmeto.xs_push_plugin.R

object LogMonitor {
    /**
     * 绑定别名反馈
     * @param bindAliasCmdMessage
     */
    fun bindAliasResult(context: Context, bindAliasCmdMessage: BindAliasCmdMessage) {
        val sn = bindAliasCmdMessage.sn
        val code = bindAliasCmdMessage.code
        // Any code not listed below keeps this default; for example, 30009 logs the
        // unknown-exception text.
        var text = R.string.bind_alias_unknown_exception
        // If code is not a decimal integer string, parseInt throws NumberFormatException and
        // nothing is logged.
        var cmd = Integer.parseInt(code)
        when (cmd) {
            0 -> text = R.string.bind_alias_success
            30001 -> text = R.string.bind_alias_error_frequency
            30002 -> text = R.string.bind_alias_error_param_error
            30003 -> text =
                R.string.bind_alias_error_request_filter
            // 30004 maps to the same text as the default.
            30004 -> text =
                R.string.bind_alias_unknown_exception
            30005 -> text = R.string.bind_alias_error_cid_lost
            30006 -> text = R.string.bind_alias_error_connect_lost
            30007 -> text =
                R.string.bind_alias_error_alias_invalid
            30008 -> text = R.string.bind_alias_error_sn_invalid
        }
        // text holds a resource id, so the localized string is looked up here, at log time.
        Log.e(
            "XS_PUSH_TAG",
            "bindAlias result sn = " + sn + ", code = " + code + ", text = " + context.resources.getString(
                text
            )
        )
    }

    /**
     * 取消绑定别名反馈
     * @param unBindAliasCmdMessage
     */
    fun unbindAliasResult(context: Context, unBindAliasCmdMessage: UnBindAliasCmdMessage) {
        val sn = unBindAliasCmdMessage.sn
        val code = unBindAliasCmdMessage.code
        var text = R.string.unbind_alias_unknown_exception
        // The codes are the same as in bindAliasResult but map to the unbind strings.
        var cmd = Integer.parseInt(code)
        when (cmd) {
            0 -> text = R.string.unbind_alias_success
            30001 -> text = R.string.unbind_alias_error_frequency
            30002 -> text =
                R.string.unbind_alias_error_param_error
            30003 -> text =
                R.string.unbind_alias_error_request_filter
            30004 -> text =
                R.string.unbind_alias_unknown_exception
            30005 -> text =
                R.string.unbind_alias_error_cid_lost
            30006 -> text =
                R.string.unbind_alias_error_connect_lost
            30007 -> text =
                R.string.unbind_alias_error_alias_invalid
            30008 -> text =
                R.string.unbind_alias_error_sn_invalid
        }
        Log.e(
            "XS_PUSH_TAG",
            "unbindAlias result sn = " + sn + ", code = " + code + ", text = " + context.resources.getString(
                text
            )
        )
    }

    /**
     * 设置标签反馈
     * @param setTagCmdMsg
     */
    fun setTagResult(context: Context, setTagCmdMsg: SetTagCmdMessage) {
        val sn = setTagCmdMsg.sn
        val code = setTagCmdMsg.code
        // Tag results use the 20000 range; unlisted codes such as 20007 keep this default.
        var text = R.string.add_tag_unknown_exception
        val cmd = Integer.parseInt(code)
        when (cmd) {
            0 -> text = R.string.add_tag_success
            20001 -> text = R.string.add_tag_error_count
            20002 -> text = R.string.add_tag_error_frequency
            20003 -> text = R.string.add_tag_error_repeat
            20004 -> text = R.string.add_tag_error_unbind
            // 20005 gives the same text as the default.
            20005 -> text = R.string.add_tag_unknown_exception
            20008 -> text = R.string.add_tag_error_not_online
            20009 -> text = R.string.add_tag_error_black_list
            20010 -> text = R.string.add_tag_error_exceed
            // Its place in the list does not matter, because each when branch matches one distinct
            // constant.
            20006 -> text = R.string.add_tag_error_null
            20011 -> text = R.string.add_tag_error_tagIllegal
        }
        Log.e(
            "XS_PUSH_TAG",
            "settag result sn = " + sn + ", code = " + code + ", text = " + context.resources.getString(
                text
            )
        )
    }


    /**
     * 反馈回调结果
     * @param feedbackCmdMsg
     */
    fun feedbackResult(feedbackCmdMsg: FeedbackCmdMessage) {
        // No code mapping is done here; every field is logged as delivered.
        val appid = feedbackCmdMsg.appid
        val taskId = feedbackCmdMsg.taskId
        val actionId = feedbackCmdMsg.actionId
        val result = feedbackCmdMsg.result
        val timeStamp = feedbackCmdMsg.timeStamp
        val cid = feedbackCmdMsg.clientId
        Log.e(
            "XS_PUSH_TAG", "onReceiveCommandResult -> "
                    + "appid = " + appid + ", taskid = " + taskId + ", actionid = " + actionId
                    + ", result = " + result + ", timestamp = " + timeStamp
                    + ", cid = " + cid
        )
    }
}
