package com.talderex.lib_offline_res_match.core.util

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.talderex.lib_offline_res_match.bean.Manifest
import com.talderex.lib_offline_res_match.bean.OfflinePackages
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.controller.StartUpEventController
import java.io.File

object TempActiveOperatorUtil {
    /**
     * The active copy must be cleared first; if that reports false, the method returns and the
     * temp copy stays. The temp copy is passed to FileUtils.delete only after a successful copy.
     */
    fun copyTempFileIntoActiveArea(entity: OfflinePackages) {
        val tempDir = OfflinePkgSaveSpUtil.tempDir
        val newPath = File(tempDir)
        ResUpdateController.log("开始转移temp区域到 active区域")
        // Nothing happens when the temp root is missing.
        if (newPath.exists() && newPath.isDirectory) {
            val tempPath = "${tempDir}/${entity.manifest.projectName}"
            val activePath = "${OfflinePkgSaveSpUtil.activeDir}/${entity.manifest.projectName}"
            val deleted = FileUtils.delete(activePath)
            ResUpdateController.log("尝试删除生效区的 $activePath")
            if (!deleted) {
                ResUpdateController.log("copyTempFileInto $activePath -> 删除失败")
                return
            }
            ResUpdateController.log("开始拷贝${tempPath} 到 ${activePath}")
            val copied = FileUtils.copy(File(tempPath), File(activePath))
            if (copied) {
                ResUpdateController.log("拷贝成功")
                StartUpEventController.createTempHtmlFiles()
                FileUtils.delete(tempPath)
            } else {
                ResUpdateController.log("copyTempFileInto $tempPath->$activePath -> 拷贝失败")
            }
        }
    }

    /**
     * Requires the temp meta json for this project name; without it neither area is touched. The
     * active directory is replaced only when clearing it reports success, and the temp copy is
     * deleted only after it was copied.
     */
    fun tempFileAction(file: File) {
        val oldJsonSave = File(OfflinePkgSaveSpUtil.getActiveMetaJsonFilePath(file.name))
        val newJsonSave = File(OfflinePkgSaveSpUtil.getTempMetaJsonFilePath(file.name))
        if (newJsonSave.exists() && newJsonSave.isFile) {
            // 先删除原来的文件
            val delete = FileUtils.delete(OfflinePkgSaveSpUtil.activeDir + "/" + file.name)
            // 将新的文件拷贝过去
            TalderexLogUtil.logStartUpEvent("删除" + OfflinePkgSaveSpUtil.activeDir + "/" + file.name + " 的结果是 ：" + if (delete) "成功" else "失败")
            if (delete) {
                val fileLatest = File(OfflinePkgSaveSpUtil.activeDir + "/" + file.name)
                if (FileUtils.copy(file, fileLatest)) {
                    StartUpEventController.createTempHtmlFilesByOne(fileLatest)
                    TalderexLogUtil.logStartUpEvent("删除" + file + " 的结果是 ：" + if (FileUtils.delete(file)) "成功" else "失败")
                }
            }
        } else {
            TalderexLogUtil.logStartUpEvent("$newJsonSave 不是File 或者不存在")
        }
    }

    // 将temp中的离线包转移到active中
    fun transTempOfflineIntoActive(){
        TalderexLogUtil.logStartUpEvent("预处理1开始，将temp离线包转移到active区")
        // listFiles returns null when the directory is missing or unreadable, so nothing is moved
        // then.
        File(OfflinePkgSaveSpUtil.tempDir).listFiles()?.forEach {
            transTempOfflineIntoActiveOneByOne(it)
        }
    }

    /**
     * Returns false only for a directory without a readable temp meta json; plain files are
     * skipped and return true.
     */
    fun transTempOfflineIntoActiveOneByOne(file: File): Boolean {
        if (file.isDirectory) {
            val manifestJsonFile = File(OfflinePkgSaveSpUtil.getTempManifestJsonFilePath(file.name))
            TalderexLogUtil.logStartUpEvent("manifestJsonFile:${manifestJsonFile}")
            val metaJsonFile = File(OfflinePkgSaveSpUtil.getTempMetaJsonFilePath(file.name))
            if (metaJsonFile.exists() && metaJsonFile.isFile) {
                // A truncated or empty meta json (an interrupted write) yields null, and the project
                // then stays in temp.
                val meta: OfflinePackages? = try {
                    GsonUtils.fromJson(FileIOUtils.readFile2String(metaJsonFile), OfflinePackages::class.java)
                } catch (e: Exception) {
                    null
                }
                if (meta == null) {
                    TalderexLogUtil.logStartUpEvent("${metaJsonFile.absolutePath} 异常,无法解析")
                    return false
                }
                if (manifestJsonFile.exists() && manifestJsonFile.isFile) {
                    // An unreadable manifest yields null, and the project then stays in temp.
                    val manifest:Manifest ? = try {
                        GsonUtils.fromJson(FileIOUtils.readFile2String(manifestJsonFile), Manifest::class.java)
                    }catch (e: Exception){
                        null
                    }
                    manifest?.let {
                        // parseManifest returns a function that is invoked at once, with
                        // tempFileAction as its callback.
                        ResManifestUtil.parseManifest(it, file, meta.fileMd5, meta.manifest.projectName){
                            tempFileAction(file)
                        }.invoke()
                    }

                }else{
                    /**
                     * 只有json文件，没有Manifest文件
                     * */
                    tempFileAction(file)
                }
                return true
            } else {
                TalderexLogUtil.logStartUpEvent("${metaJsonFile.absolutePath} 异常,文件不存在")
                return false
            }
        }
        return true
    }
}
