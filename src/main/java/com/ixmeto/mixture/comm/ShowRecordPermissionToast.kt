/*
 * Shows a long toast asking the user to grant recording permission before dialing.
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.ToastUtils

/**
 * 显示请求权限提示
 */
object ShowRecordPermissionToast : () -> Unit {

    override fun invoke() {
        ToastUtils.showLong("拨号前请授予录音权限...")
    }

}
