/*
 * Builds a package-name string from the appId saved in the "BaseUrl" preferences, using a fixed
 * name when none is saved.
 */
package com.ixmeto.mixture.comm

import android.text.TextUtils
import com.blankj.utilcode.util.SPUtils

object AppPackageNameProvider:()->String {
    override fun invoke(): String {
        val appId = SPUtils.getInstance("BaseUrl").getString("appId", "")
        if (TextUtils.isEmpty(appId)) {
            return "com.example.enterprise_intelligence"
        }
        // Example: appId "abc" yields "abc_android".
        return "${appId}_android"
    }
}
