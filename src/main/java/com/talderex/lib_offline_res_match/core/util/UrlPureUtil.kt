package com.talderex.lib_offline_res_match.core.util

object UrlPureUtil {
    fun getPureEnterUrl(url: String): String {
        var dealUrl = url
        dealUrl = if (dealUrl.startsWith("http://")) {
            dealUrl.substring(7)
        } else if (dealUrl.startsWith("https://")) {
            dealUrl.substring(8)
        } else {
            dealUrl
        }

        return dealUrl
    }
}
