/*
 * Holds the library's shared constants: environment codes, a debug switch that can be changed at
 * runtime, JavaScript bridge names, request header keys and MIME types. It also holds a table from
 * image file extensions to MIME types and a lookup that finds an image extension in a URL.
 */
package com.talderex.lib_offline_res_match.consts

object CommConst {
    const val UAT = 1 //测试环境

    const val DEV = 0 // 开发环境

    const val RELEASE = 2 // 生产

    /**
     * 调试信息开关
     */
    var IS_DEBUG = false

    /**
     * 本地和客户端交互
     */
    const val JS_CALL_JAVA_BRIDGE_NAME = "XSBridge"

    const val JAVA_JS_HEADER = "window.XSBridge.Core.callJsHandler"

    const val HEADER_APPVERSION = "appVersion"
    const val HEADER_DEVICEID = "deviceId"
    const val HEADER_AUTHORIZATION = "Authorization"

    const val OPEN_FILE_CHOOSER_REQUEST_CODE = 10086
    const val PROMOTE_TAG = "PromptRecord"

    /**
     * const strings define in this area
     */
    const val COMM_ENCODING = "utf-8"
    const val JAVA_JS_HEADER_CALLBACK = "XSBridge.Core.callbackJs"

    /**
     * 浏览器资源文件识别
     */
    const val MIME_TYPE_HTML: String = "text/html"
    const val MIME_TYPE_CSS: String = "text/css"
    const val MIME_TYPE_JS: String = "application/x-javascript"

    /**
     * 常用图片格式
     */
    private const val MIME_TYPE_PDF = "application/pdf"
    private const val MIME_TYPE_BMP = "image/bmp"
    private const val MIME_TYPE_JPG = "image/jpeg"
    private const val MIME_TYPE_JPEG = "image/jpeg"
    private const val MIME_TYPE_GIF = "image/gif"
    private const val MIME_TYPE_PNG = "image/png"
    private const val MIME_TYPE_ICO = "image/x-icon"

    /**
     * Built with mapOf, which keeps insertion order, so isImage checks the keys in the order
     * listed here.
     */
    val mapOfImageFormat: Map<String, String> = mapOf<String, String>(

        ".bmp" to MIME_TYPE_BMP,
        ".jpeg" to MIME_TYPE_JPEG,
        ".jpg" to MIME_TYPE_JPG,
        ".png" to MIME_TYPE_PNG,
        ".gif" to MIME_TYPE_GIF,
        ".ico" to MIME_TYPE_ICO
    )

    /**
     * 判断是否是图片格式, 如果是返回正确的后缀名
     * @param url String
     * @return String? 后缀名，不是图片时为null
     */
    fun isImage(url: String): String? {
        // Returns the first key found anywhere in the URL, not only at its end. For example,
        // "a.png?v=1" gives ".png", and a URL with no listed extension gives null.
        for (sUrl in mapOfImageFormat.keys) {
            if (url.contains(sUrl))
                return sUrl
        }
        return null
    }

}
