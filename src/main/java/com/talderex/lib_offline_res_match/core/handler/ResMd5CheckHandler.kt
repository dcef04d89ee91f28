/*
 * Checks a downloaded package zip against its expected MD5 before the handler chain continues.
 */
package com.talderex.lib_offline_res_match.core.handler

import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.util.FileMd5Util
import java.io.File

/**
 * md5 校验器：下载的压缩包的 md5 与 fileMd5 一致才继续，否则删除压缩包并结束
 */
class ResMd5CheckHandler : ResHandler() {

    override fun handle(chain: ResHandlerChain) {
        val pkg = chain.pkg
        val zip = File(pkg.localPath)
        // A path that is not a regular file, or an unreadable one, yields null and so fails the
        // check.
        val md5 = if (zip.isFile) FileMd5Util.getFileMD5(zip) else null
        // Case is ignored, so an upper-case fileMd5 still matches the lower-case hex from
        // FileMd5Util.
        if (md5 != null && md5.equals(pkg.fileMd5, ignoreCase = true)) {
            callNextHandler(chain)
        } else {
            ResUpdateController.log("md5校验失败 ${pkg.manifest.projectName}: 期望 ${pkg.fileMd5} 实际 $md5")
            // Removing the zip keeps a corrupt download from being picked up again.
            zip.delete()
            endProcess(chain, false)
        }
    }
}
