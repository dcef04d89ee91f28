package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.ixmeto.mixture.version.AppVersionCheckUtil
import io.flutter.plugin.common.MethodChannel

/**
 * desc  :遍历 newVersion 中记录的版本号，按 compareVersion 选出最终版本，和当前 app 版本比较后回传
 */
internal object NewVersionChannelHandler : (Map<String, Any?>, MethodChannel.Result) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: MethodChannel.Result) {
    var finalVersionStr = AppUtils.getAppVersionName()

    SPUtils.getInstance("newVersion").all
      .entries.forEach {
        // Null keys are skipped. A key replaces the current pick whenever it is newer.
        if (it.key != null &&
          AppVersionCheckUtil.compareVersion(it.key, finalVersionStr) > 0
        ) {
          finalVersionStr = it.key
        }
      }

    // Replies only when a recorded version is newer than the app. Otherwise result is never called.
    if (AppVersionCheckUtil.compareVersion(finalVersionStr, AppUtils.getAppVersionName()) > 0) {
      result.success(finalVersionStr)
    }
  }
}
