/*
 * Top-level JSON reply filled by Gson: status code, message and Data record.
 */
package com.example.lib_app_debug_log.other

class VersionCheckEntity {
    var code = 0
    var message: String? = null
    var data: Data? = null
}
