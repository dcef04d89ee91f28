/*
 * Shows a fixed long-duration toast each time it is invoked.
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.ToastUtils

object RequestRecordPermissionToast : () -> Unit {
    override fun invoke() {
        ToastUtils.showLong("请授予录音权限...")
    }
}
