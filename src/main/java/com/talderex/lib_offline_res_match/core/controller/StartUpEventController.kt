/*
 * Keeps the on-device active area of offline web packages in step with the packages shipped in the
 * APK assets for the current env, then writes an index_env.html next to each package's index page.
 * The entry point regOnStartup calls init, which first lets TempActiveOperatorUtil and
 * ResManifestUtil act on the active area, then measures whether the active area and the bundled
 * assets are empty and picks one of four branches. Bundled packages come from the register JSON
 * under the env asset folder. Active packages are recognised by a meta JSON file in each package
 * folder, and readActiveDir parses these in either the new or the old data layout.
 */
package com.talderex.lib_offline_res_match.core.controller

import android.content.res.AssetManager

import com.google.gson.Gson

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.JsonUtils
import com.blankj.utilcode.util.SPUtils
import com.talderex.lib_offline_res_match.bean.JsonRootBean
import com.talderex.lib_offline_res_match.bean.Manifest
import com.talderex.lib_offline_res_match.bean.OfflinePackages
import com.talderex.lib_offline_res_match.bean.OldOfflinePackages
import com.talderex.lib_offline_res_match.context.ContextDep.context
import com.talderex.lib_offline_res_match.core.util.HtmlFileRebuildUtil
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil.activeDir
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil.env
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil.getActiveMetaJsonFilePath
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil.manifestJsonKey
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil.metaJsonKey
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil.registerJsonKey
import com.talderex.lib_offline_res_match.core.util.TalderexLogUtil.logStartUpEvent
import com.talderex.lib_offline_res_match.core.util.ResManifestUtil
import com.talderex.lib_offline_res_match.core.util.TempActiveOperatorUtil
import com.talderex.lib_offline_res_match.util.AssetsUtils
import com.talderex.lib_offline_res_match.util.FileMd5Util
import com.talderex.lib_offline_res_match.util.InputStreamReaderUtil.readDataFromInputStream
import com.talderex.lib_offline_res_match.util.VersionCompareUtil

import java.io.File
import java.io.FileInputStream

object StartUpEventController {
    /**
     * SharedPreferences key holding the MD5 of the APK whose bundled packages last filled the
     * active area.
     */
    private const val baseApkKey = "baseApkKey"

    /**
     * 检测生效包文件夹是否为空，不为空进行核心操作
     */
    private fun checkActiveDirEmpty(): Boolean {
        // Stays true when the folder had to be created, because a freshly made folder holds
        // nothing.
        var result = true
        val activeFile = File(activeDir)
        if (!activeFile.isDirectory || !activeFile.exists()) {
            val isMakeDirs = activeFile.mkdirs()
            logStartUpEvent("创建文件夹 ${activeFile.absolutePath} $isMakeDirs")
        } else {
            val activeDirList = readActiveDir()
            // Only subfolders whose meta JSON parses are counted, so an active folder holding just
            // loose files or unreadable metas is treated as empty.
            result = activeDirList.isEmpty()
        }
        return result
    }


    /**
     * 检测内部包文件夹是否为空
     */
    private fun checkIfInnerResEmpty(): Boolean {
        val assetManager: AssetManager = context().assets
        val names: Array<String>?
        return try {
            // The return inside the try leaves the method directly; a listing error falls to the
            // catch and also counts as empty.
            names = assetManager.list(env)
            return names == null || names.isEmpty()
        } catch (e: Exception) {
            logStartUpEvent("读取json过程 中出现问题 $e")
            true
        }
    }

    private fun compareInnerAndActiveRes() {
        val assetsJsonList: List<OfflinePackages> = readAssetsJson()
        assetsJsonList.also {
            for (offlineInfo in assetsJsonList) {
                val activeMetaJsonPath =
                    OfflinePkgSaveSpUtil.getActiveMetaJsonFilePath(offlineInfo.manifest.projectName)
                val metaJsonContent = FileIOUtils.readFile2String(activeMetaJsonPath)
                logStartUpEvent(" 读取到 META_JSON 的内容：\n$metaJsonContent")
                val activeOfflineInfo: OfflinePackages? = try {
                    // A throwing parse is turned into null so that a missing or corrupt active
                    // meta falls into the copy branch below.
                    GsonUtils.fromJson(metaJsonContent, OfflinePackages::class.java)
                } catch (e: Exception) {
                    null
                }
                if (activeOfflineInfo != null) {
                    val compareVal = VersionCompareUtil.compareVersion(
                        offlineInfo.manifest.version,
                        activeOfflineInfo.manifest.version
                    )
                    // The bundled package replaces the active one only when compareVersion returns
                    // 1; any other result keeps the active copy. Active packages absent from the
                    // register are never touched here.
                    if (compareVal == 1) {
                        copyOfflinePkgIntoActiveArea(offlineInfo, activeMetaJsonPath)
                    }
                } else {
                    copyOfflinePkgIntoActiveArea(offlineInfo, activeMetaJsonPath)
                }
            }
        }
    }

    /**
     * 无条件复制内部assets中放入活跃区域
     */
    private fun copyAssetsFilesIntoActive() {
        // Copies the whole env asset folder first, then writes a meta file per registered package,
        // so asset folders missing from the register get files but no meta and are later skipped
        // by readActiveDir.
        AssetsUtils.CopyAssets(context(), env, activeDir)
        val assetsJsonList: List<OfflinePackages> = readAssetsJson()
        for (offlineInfo in assetsJsonList) {
            val activeMetaJsonPath =
                getActiveMetaJsonFilePath(offlineInfo.manifest.projectName)
            val createResult =
                FileIOUtils.writeFileFromString(activeMetaJsonPath, JsonUtils.formatJson(GsonUtils.toJson(offlineInfo)))
            logStartUpEvent("${offlineInfo.manifest.projectName} -> $activeMetaJsonPath => $createResult")
        }
    }

    private fun copyOfflinePkgIntoActiveArea(offlineInfo: OfflinePackages, activeMetaJsonPath: String?) {
        val deleteResult =
            FileUtils.delete("$activeDir/${offlineInfo.manifest.projectName}")
        // Copying only after a reported delete avoids mixing old and new files; on failure the old
        // package and its meta stay as they were.
        if (deleteResult) {
            AssetsUtils.CopyAssets(
                context(),
                "$env/${offlineInfo.manifest.projectName}",
                "$activeDir/${offlineInfo.manifest.projectName}"
            )
            // The meta is written after the copy, so it describes files that are already in place.
            val createResult =
                FileIOUtils.writeFileFromString(activeMetaJsonPath, JsonUtils.formatJson(GsonUtils.toJson(offlineInfo)))
            logStartUpEvent("${offlineInfo.manifest.projectName} -> $activeMetaJsonPath => $createResult")
        } else {
            logStartUpEvent("删除$activeDir/${offlineInfo.manifest.projectName} 失败...")
        }
    }

    private fun parseMetaJsonByOldDataStruct(metaJsonContent: String): OfflinePackages? {

        var newOfflinePackages: OfflinePackages? = null
        try {
            newOfflinePackages = GsonUtils.fromJson(metaJsonContent, OfflinePackages::class.java)
        } catch (ignore: Exception) {
        }

        // A new-layout parse is accepted only when it names a project; otherwise the same text is
        // tried as the old layout.
        if (newOfflinePackages != null && newOfflinePackages.manifest.projectName.isNotEmpty()) {
            return newOfflinePackages
        }

        var oldOfflinePackages: OldOfflinePackages? = null
        try {
            oldOfflinePackages = GsonUtils.fromJson(metaJsonContent, OldOfflinePackages::class.java)
        } catch (ignore: Exception) {
        }

        // Old-layout fields are mapped onto a fresh OfflinePackages, with enterUrl becoming
        // manifest.entryURL; null is returned only when neither parse gives an object.
        if (oldOfflinePackages != null) {
            val offlineInfo = OfflinePackages()
            offlineInfo.downloadPath = oldOfflinePackages.downloadPath
            offlineInfo.fileMd5 = oldOfflinePackages.fileMd5
            offlineInfo.manifest.projectName = oldOfflinePackages.projectName
            offlineInfo.manifest.version = oldOfflinePackages.version
            offlineInfo.manifest.entryURL = oldOfflinePackages.enterUrl
            return offlineInfo
        }


        return null
    }


    private fun readAssetsJson(): List<OfflinePackages> {
        logStartUpEvent("开始读取对应环境下的离线包json配置")
        val assetManager: AssetManager = context().assets
        val assetsJsonList: List<OfflinePackages> = try {
            val inputStream = assetManager.open("$env/$registerJsonKey")
            val resultJson = readDataFromInputStream(inputStream)
            val data = Gson().fromJson(resultJson, JsonRootBean::class.java)
            // A register without a data list yields an empty list, so callers loop over nothing.
            data.data ?: ArrayList()
        } catch (e: Exception) {
            logStartUpEvent("读取json过程 中出现问题 $e")
            // Any read or parse failure also gives an empty list, which makes the compare and
            // meta-writing loops no-ops.
            ArrayList()
        }
        return assetsJsonList
    }

    /**
     * APK 变化时删除生效区，并用新 APK 的内置包重新填充
     */
    private fun useNewApkInnerPkgsOnce() {
        logStartUpEvent("两者都不为空")
        val baseApkMd5 = SPUtils.getInstance().getString(baseApkKey, "")
        val apkFile = File(context().packageResourcePath)
        // On the first run the stored value is the empty default, so this differs from the
        // computed MD5 and the area is rebuilt.
        val currentApkMd5 = FileMd5Util.getFileMD5(apkFile)
        if (baseApkMd5 != currentApkMd5) {
            if (FileUtils.delete(activeDir)) {
                copyAssetsFilesIntoActive()
                createTempHtmlFiles()
                // The new MD5 is stored only after a successful delete, so a failed delete leads
                // to another attempt on the next call.
                SPUtils.getInstance().put(baseApkKey, currentApkMd5)
            }
        }
    }

    /**
     * 创建临时区对应的html文件
     */
    fun createTempHtmlFiles() {
        val activeFile: File = File(activeDir)
        if (activeFile.exists() && activeFile.isDirectory) {
            val files = activeFile.listFiles()
            // Every entry is passed on, files included; createTempHtmlFilesByOne just logs when no
            // index page is found under one.
            files?.forEach {
                createTempHtmlFilesByOne(it)
            }
        } else {
            logStartUpEvent("$activeDir 目录不存在（或者并不是目录）")
        }
    }

    /**
     * 创建临时区对应的html文件（单个）
     */
    fun createTempHtmlFilesByOne(unZipFile: File) {
        val manifestFilePath = "${unZipFile.absolutePath}/${manifestJsonKey}"
        val manifestContent = FileIOUtils.readFile2String(manifestFilePath)
        val manifestBean: Manifest? =
            GsonUtils.fromJson(manifestContent, Manifest::class.java)
        // With a parsed manifest the page is indexPath/indexFileName under the package folder.
        // Without one it falls back to dist/index.html, e.g. package folder /a/shop gives
        // /a/shop/dist/index.html and the output /a/shop/dist/index_env.html.
        var targetDir: String = if (manifestBean != null) {
            "${unZipFile.absolutePath}/${manifestBean.indexPath}/"
        } else {
            "${unZipFile.absolutePath}/dist/"
        }
        val targetIndexPath = if (manifestBean != null) {
            targetDir + manifestBean.indexFileName
        } else {
            "${targetDir}index.html"
        }
        val targetFile: File = File(targetIndexPath)
        if (targetFile.exists() && targetFile.isFile) {
            logStartUpEvent("正在生成index_env.html ->$unZipFile")
            val htmlLines = HtmlFileRebuildUtil.readFileByLines(FileInputStream(targetFile))
            // The package folder name is handed to the rebuild step along with the original page
            // lines.
            val newHtmlContent = HtmlFileRebuildUtil.getNewHtmlContent(htmlLines, unZipFile.name)
            HtmlFileRebuildUtil.createNewLocalHtml(
                targetDir,
                newHtmlContent,
                "index_env.html"
            )
        }else{
            logStartUpEvent("目标index.html不存在，无法生成index_env.html ->$unZipFile")
        }
    }

    fun init(success: (() -> Unit)?) {
        // These two run before the emptiness checks, so whatever they leave in the active area is
        // what gets measured.
        TempActiveOperatorUtil.transTempOfflineIntoActive()
        ResManifestUtil.clearResFromActive()
        val activeDirIsEmpty = checkActiveDirEmpty()
        val innerDirIsEmpty = checkIfInnerResEmpty()
        // Cases: active empty with assets present copies everything; both present updates per
        // package by version; only active present just rebuilds the HTML; both empty does nothing.
        // The callback runs synchronously at the end of every branch.
        when {
            activeDirIsEmpty && !innerDirIsEmpty -> {
                logStartUpEvent("生效包为空，但是内置包不为空")
                copyAssetsFilesIntoActive()
                createTempHtmlFiles()
                success?.invoke()
            }
            !activeDirIsEmpty && !innerDirIsEmpty -> {
                logStartUpEvent("生效包,内置包都不为空")
                compareInnerAndActiveRes()
                createTempHtmlFiles()
                success?.invoke()
            }
            !activeDirIsEmpty && innerDirIsEmpty -> {
                logStartUpEvent("内置包为空，但是生效包不为空")
                createTempHtmlFiles()
                success?.invoke()
            }
            else -> {
                logStartUpEvent("两者都为空")
                success?.invoke()
            }
        }
    }

    /**
     * 读取活跃文件夹
     */
    fun readActiveDir(): List<OfflinePackages> {
        val resultOfflineInfoList: MutableList<OfflinePackages> = mutableListOf()
        val file = File(activeDir)
        val activeDirList = file.listFiles()
        activeDirList?.forEach {
            // A child that is a plain file makes listFiles return null and is skipped, so only
            // package folders holding a meta file are read.
            val targetDirList = it.listFiles { pathname -> pathname.name == metaJsonKey }
            if (targetDirList != null && targetDirList.isNotEmpty() && targetDirList[0].exists() && targetDirList[0].isFile) {
                val rawInnerOfflineInfo = readDataFromInputStream(FileInputStream(targetDirList[0]))
                val offlineInfo = parseMetaJsonByOldDataStruct(rawInnerOfflineInfo ?: "")
                if (offlineInfo != null) {
                    val activeManifestJsonFilePath = OfflinePkgSaveSpUtil.getActiveManifestJsonFilePath(it.name)
                    val targetFile = File(activeManifestJsonFilePath)
                    // The package's manifest JSON is attached as raw text only when that file
                    // exists; otherwise manifestJsonContent is left as built by the parse.
                    if (targetFile.exists() && targetFile.isFile) {
                        offlineInfo.manifestJsonContent = FileIOUtils.readFile2String(targetFile)
                    }
                    resultOfflineInfoList.add(offlineInfo)
                }
            }
        }
        return resultOfflineInfoList
    }

    fun regOnStartup(success: (() -> Unit)?) {
        logStartUpEvent(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
        logStartUpEvent("启源 || -> 启动初始化注册")
        // All work, including the success callback, happens on the calling thread.
        init(success)
    }
}
