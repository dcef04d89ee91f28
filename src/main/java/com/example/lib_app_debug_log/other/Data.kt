/*
 * Mutable holder for one version record: change log, version strings, download details and a
 * force-update flag; every string defaults to null.
 */
package com.example.lib_app_debug_log.other

class Data {
    var changeLog: String? = null
    var appDistributionLink: String? = null
    var forceUpdate = false
    var version: String? = null
    var minSupportVersion: String? = null
    var downloadPath: String? = null
    var shortVersion: String? = null
    var releaseStatus: String? = null
    var type: String? = null
    var metaId: String? = null
}
