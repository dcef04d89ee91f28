/*
 * Holds process-wide mutable state for this module in one singleton: storage paths built once from
 * the external app files directory, the chosen environment, user and device ids, the shown dialog
 * and print counters.
 */
package com.example.lib_app_debug_log.other

import com.blankj.utilcode.util.PathUtils
import com.ixmeto.mixture.ui.view.CustomMessageDialog

object Global {
    /**
     * 路径
     */
    internal val savePath = PathUtils.getExternalAppFilesPath() + "/xLog"
    internal val compressDir: String = PathUtils.getExternalAppFilesPath() + "/"

    /**
     * env
     */
    internal var env = Env.RELEASE

    /**
     * 用户id
     */
    internal var uid = ""

    /**
     * 设备id
     */
    internal var deviceId = ""
    internal var debugDialog: CustomMessageDialog? = null
    internal var appDebugTag = false

    /**
     * 最大条数
     */
    internal var printCountMax = 10000

    /**
     * 打印条数
     */
    internal var printCount = 0
    const val APP_DEBUG_VERSION = "10.10.10"
    const val APP_PACKAGE_NAME = "com.online.debug.xs"
}
