/*
 * Persists a downloaded package's metadata as two pretty-printed JSON files in the temp area, then
 * passes the chain on. The whole OfflinePackages object goes into the meta file and only its
 * manifest goes into the manifest file. Both paths come from OfflinePkgSaveSpUtil keyed by the
 * manifest's projectName, so a later write for the same project targets the same paths.
 */
package com.talderex.lib_offline_res_match.core.handler

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.JsonUtils
import com.talderex.lib_offline_res_match.bean.OfflinePackages
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil

/**
 * 写 meta 以及 manifest 的 Json 数据
 */
class MetaJsonWriteHandler : ResHandler() {
    /**
     * 存入本地
     */
    private fun doSaveIntoLocal(pkg: OfflinePackages) {
        ResUpdateController.log(
            "写入新的包：${pkg.manifest.projectName} " +
                    "${pkg.manifest.version} " +
                    "${pkg.manifest.entryURL} " +
                    "${pkg.fileMd5} " +
                    "${pkg.downloadPath}"
        )
        // 1- 首先把pkg的内容序列化为 meta.json 保存起来
        writeMetaJson(pkg)
        // 2- 然后把 pkg的manifest 的内容单独序列化 manifest.json 保存在本地
        writeManifestJson(pkg)
    }


    /**
     * 保存 manifest.json 的序列化内容
     */
    private fun writeManifestJson(pkg: OfflinePackages) {
        val json = GsonUtils.toJson(pkg.manifest)
        FileIOUtils.writeFileFromString(
            OfflinePkgSaveSpUtil.getTempManifestJsonFilePath(pkg.manifest.projectName),
            JsonUtils.formatJson(json)
        )
    }

    /**
     * 保存 meta.json 的序列化内容
     */
    private fun writeMetaJson(pkg: OfflinePackages) {
        // Serializes the whole package, manifest included, so the manifest content also appears
        // inside the meta file.
        val json = GsonUtils.toJson(pkg)
        FileIOUtils.writeFileFromString(
            OfflinePkgSaveSpUtil.getTempMetaJsonFilePath(pkg.manifest.projectName),
            JsonUtils.formatJson(json)
        )
    }


    /**
     * Both writes finish before callNextHandler, so later handlers find the files already on disk.
     */
    override fun handle(chain: ResHandlerChain) {
        doSaveIntoLocal(chain.pkg)
        callNextHandler(chain)
    }
}
