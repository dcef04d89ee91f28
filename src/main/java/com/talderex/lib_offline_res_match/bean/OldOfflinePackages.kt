/*
 * Describes an offline package with listing metadata, storage paths, file MD5 and manifest JSON
 * text. It implements Serializable, so instances can be written and read back with Java
 * serialization.
 */
package com.talderex.lib_offline_res_match.bean

import java.io.Serializable

class OldOfflinePackages : Serializable {
    companion object {
        /**
         * A fixed serialization version: changing it makes instances serialized before the change
         * fail to deserialize.
         */
        const val serialVersionUID = 1L
    }

    var filename: String? = null
    var id: Long? = null
    var name: String? = null
    var forceUpdate: Boolean = false
    var desc: String? = null
    var sortIndex: Int = 0
    var releaseStatus: String? = null
    var enterUrl: String = ""
    var projectName: String = ""
    var version: String = ""
    var downloadPath: String = ""
    var fileMd5: String = ""
    var level: Int = 0
    var localPath: String = ""
    var unzipPath: String = ""
    var manifestJsonContent: String = ""
    var manifestEnvJsonContent: String = ""
}
