/*
 * Records a package's paths, file MD5 and manifest JSON text, plus a Manifest that starts at its
 * defaults.
 */
package com.talderex.lib_offline_res_match.bean

class OfflinePackages {

    var unzipPath: String = ""
    var localPath: String = ""
    var manifestEnvJsonContent: String = ""
    var manifestJsonContent: String = ""
    var downloadPath: String = ""
    var fileMd5: String = ""
    var manifest: Manifest = Manifest()
}
