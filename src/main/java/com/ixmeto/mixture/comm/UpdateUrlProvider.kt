/*
 * Returns the "updateUrl" string saved in the "BaseUrl" preferences, read again on each call.
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.SPUtils

/**
 *  更新地址
 */
object UpdateUrlProvider : () -> String {
    override fun invoke(): String {
        val url = SPUtils.getInstance("BaseUrl").getString("updateUrl")
        return url
    }
}
