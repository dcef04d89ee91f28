/*
 * A fixed serialVersionUID keeps serialized instances readable while the class shape stays
 * compatible.
 */
package com.talderex.lib_offline_res_match.util

import java.io.Serializable

/**
 * 预加载的动态资源：url、本地路径与 mimeType
 */
class DynamicResBean(val url: String, val savePath: String, val mimeType: String) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
