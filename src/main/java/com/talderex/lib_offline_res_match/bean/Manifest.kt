/*
 * Holds a package manifest's settings. Fields start empty or null, except the web resource
 * directory and start page, which default to dist and index.html.
 */
package com.talderex.lib_offline_res_match.bean

class Manifest {
    //基础包名
    var projectName = ""

    //版本号
    var version = ""

    //入口url  /index
    var entryURL = ""

    var subRouter: List<String> = emptyList()

    //预加载资源
    var preLoadResources: List<String>? = emptyList()

    //过期时间
    var expireDate = ""

    //生效时间
    var effectiveDate = ""

    //嵌入app的原生tab
    var embedInAppTab: EmbedInAppTab? = null

    var updateStrategy: UpdateStrategy? = null

    //index的web服务资源路径
    var indexPath = "dist"

    //首页名称
    var indexFileName = "index.html"
}
