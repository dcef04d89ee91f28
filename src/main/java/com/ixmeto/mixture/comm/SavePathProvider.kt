/*
 * Supplies the newVersion folder under the app cache dir. A cacheDir of /x/cache gives
 * /x/cache/newVersion.
 */
package com.ixmeto.mixture.comm

import com.talderex.lib_offline_res_match.context.ContextDep

internal object SavePathProvider : () -> String {
  override fun invoke(): String {
    return ContextDep.context()
      .cacheDir.absolutePath + "/newVersion"
  }
}
