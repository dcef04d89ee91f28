package com.talderex.lib_offline_res_match.bean

/**
 * 离线包接口的返回体，也是内置包 register json 的格式
 */
class JsonRootBean {
    var code: Int = 0
    var message: String? = null
    var data: List<OfflinePackages>? = null
}
