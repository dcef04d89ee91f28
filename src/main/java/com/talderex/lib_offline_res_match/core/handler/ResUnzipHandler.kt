/*
 * Extracts the downloaded zip into a per-project folder under the temp directory, records that
 * folder in pkg.unzipPath and continues the chain, or ends the package with false if extraction
 * fails. doUnzip walks every entry, creating directories and streaming files. It skips entries
 * whose canonical path falls outside the target and deletes the source zip after a full pass.
 */
package com.talderex.lib_offline_res_match.core.handler

import com.blankj.utilcode.util.FileUtils
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * 资源解压器
 *
 */
class ResUnzipHandler : ResHandler() {
    /**
     * This suffix is used both to strip a trailing .zip from the output directory and to limit
     * which source files get deleted.
     */
    private val zip = ".zip"

    // 防止压缩包条目通过 ../ 写到目标目录之外
    private fun isInsideDir(dir: String, file: File): Boolean =
        file.canonicalPath.startsWith(File(dir).canonicalPath + File.separator)

    /**
     * 解压文件
     */
    private fun doUnzip(zipPath: String, targetDir: String, deleteZip: Boolean): Boolean {
        var zipFile: ZipFile? = null
        try {
            var outDir = targetDir
            zipFile = ZipFile(zipPath)

            val enumFiles = zipFile.entries()
            var curEntry: ZipEntry
            var name: String

            while (enumFiles.hasMoreElements()) {
                curEntry = enumFiles.nextElement()
                name = curEntry.name
                val pathS = "$outDir/$name"
                if (curEntry.isDirectory) {
                    val file = File(pathS)
                    // Because isInsideDir compares against the target plus a separator,
                    // "/t/app/../x" resolves to "/t/x", which lacks the "/t/app/" prefix and is
                    // skipped. The target directory itself is skipped too.
                    if (!isInsideDir(outDir, file)) continue
                    if (!file.exists()) file.mkdirs()
                } else {
                    if (outDir.endsWith(zip)) {
                        // indexOf takes the first ".zip", so "/t/app.zip" becomes "/t/app". The
                        // stripped outDir is kept for all later entries.
                        val index = outDir.indexOf(zip)
                        outDir = outDir.substring(0, index)
                    }
                    val fileParent = File(outDir)
                    if (!fileParent.exists()) fileParent.mkdirs()
                    val curFile = File("$outDir/$name")
                    if (!isInsideDir(outDir, curFile)) continue
                    val bufferedOutputStream = try {
                        if (!curFile.exists()) {
                            FileUtils.createOrExistsFile(curFile)
                        }
                        BufferedOutputStream(FileOutputStream(curFile))
                    } catch (e: Exception) {
                        ResUpdateController.log("解压时发生异常 $e")
                        e.printStackTrace()
                        // The ZipFile is closed here because this early return bypasses the normal
                        // close further down.
                        zipFile.close()
                        return false
                    }
                    val bufferedInputStream = BufferedInputStream(zipFile.getInputStream(curEntry))
                    bufferedOutputStream.use {
                        // Copies in 1024-byte chunks until read returns -1. use closes the output
                        // stream even if a write throws.
                        val b = ByteArray(1024)
                        var curInt = bufferedInputStream.read(b)
                        while (curInt != -1) {
                            bufferedOutputStream.write(b, 0, curInt)
                            curInt = bufferedInputStream.read(b)
                        }
                    }
                }
            }
            zipFile.close()
            // 删除ZIP
            if (deleteZip) {
                val file = File(zipPath)
                if (file.exists()) {
                    val fileName = file.name
                    // A file is deleted only if its name ends in .zip, and only after every entry
                    // has been processed.
                    if (fileName.endsWith(zip)) file.delete()
                }
            }
        } catch (e: Exception) {
            // Any exception, including an unreadable archive path, yields false after closing the
            // archive if it was opened.
            zipFile?.close()
            e.printStackTrace()
            ResUpdateController.log("解压时发生异常: ${e.localizedMessage}")
            return false
        }
        return true
    }

    /**
     * 解压缩文件
     */
    private fun unzip(chain: ResHandlerChain) {
        // 此处为下载后的本地路径（项目名.zip）
        val pkg = chain.pkg
        val srcPath = pkg.localPath
        
        val srcFile = File(srcPath)
        ResUpdateController.log("开始解压:${srcFile.name}")

        // For example, a temp dir of /tmp/off and project home give /tmp/off/home.
        val outPath = OfflinePkgSaveSpUtil.getTempDir() + "/" + pkg.manifest.projectName
        val success = doUnzip(srcPath, outPath, true)
        ResUpdateController.log("p-> ${pkg.manifest.projectName}解压完毕，结果${success}")
        if (success) {
            // 给下一个handler带去本地
            pkg.unzipPath = outPath
            // 调用下一个handler
            callNextHandler(chain)

        } else {
            // 解压失败则结束处理
            endProcess(chain, false)
        }
    }

    override fun handle(chain: ResHandlerChain) {
        unzip(chain)
    }
}
