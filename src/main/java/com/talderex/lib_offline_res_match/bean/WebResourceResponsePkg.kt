/*
 * Immutable bundle of a resource's MIME type, encoding and target path.
 */
package com.talderex.lib_offline_res_match.bean

data class WebResourceResponsePkg(
    val mimeType: String,
    val encoding: String,
    val targetResPath: String
)
