package com.braranor.web_container.core

import com.blankj.utilcode.util.ToastUtils

/**
 * Shows a toast hint for storage permission.
 */
internal object StoragePermissionToastAction : () -> Unit {
    override fun invoke() {
        ToastUtils.showLong("选择文件需要内部存储权限...")
    }
}
