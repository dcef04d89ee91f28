package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.d_2 as AppUtils
import com.blankj.utilcode.util.v
import com.ixmeto.mixture.version.AppVersionCheckUtil
import io.flutter.b.a.k_2.d_2

/**
 * desc  :遍历 newVersion 中记录的版本号，按 compareVersion 选出最终版本，和当前 app 版本比较后回传
 */
internal object NewVersionChannelHandler : (Map<String, Any?>, d_2) -> Unit {
  override fun invoke(paramMap: Map<String, Any?>, result: d_2) {
    var finalVersionStr = AppUtils.g()

    v.g("newVersion").c()
      .entries.forEach {
        // Null keys are skipped. A key replaces the current pick whenever compareVersion(pick,
        // key) is positive.
        if (it.key != null &&
          AppVersionCheckUtil.compareVersion(finalVersionStr as String, it.key!!) > 0
        ) {
          finalVersionStr = it.key
        }
      }

    // Replies only in this case. Otherwise result is never called.
    if (AppVersionCheckUtil.compareVersion(finalVersionStr as String, AppUtils.g()) < 0) {
      result.success(finalVersionStr)
    }
  }
}
