/*
 * Maps the "env" integer saved in the "BaseUrl" preferences to a name; an unset value defaults to
 * 2 and gives "release".
 */
package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.SPUtils

/**
 * 环境名称
 */
object EnvNameProvider : () -> String {
    override fun invoke(): String {
        val env: Int = SPUtils.getInstance("BaseUrl").getInt("env", 2)
        return when (env) {
            0 -> "dev"
            1 -> "uat"
            else -> "release"
        }
    }
}
