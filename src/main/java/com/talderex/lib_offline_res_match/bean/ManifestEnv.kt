/*
 * Pairs dev and uat manifests; both start null and cannot be set from outside.
 */
package com.talderex.lib_offline_res_match.bean

class ManifestEnv {
    var dev: Manifest? = null
        private set

    var uat: Manifest? = null
        private set
}
