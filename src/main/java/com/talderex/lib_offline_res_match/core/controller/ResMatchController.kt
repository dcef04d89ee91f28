/*
 * Resolves a request URL to a local file, returned as a WebResourceResponsePkg with mime type,
 * encoding and path, or null when nothing local matches. findOfflineRes tries sources in order.
 * First come offline packages in the active directory: js/css files by project and version, html
 * by entry URL, then two special path rules. After those come pages registered in dynamicMap, then
 * either the MD5-named image cache or the persisted list of downloaded dynamic resources.
 * downloadOnlineRes fills those last two caches, and lazyMap remembers offline-package hits until
 * cleanLazyMap is called.
 */
package com.talderex.lib_offline_res_match.core.controller

import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.talderex.lib_offline_res_match.bean.WebResourceResponsePkg
import com.talderex.lib_offline_res_match.consts.CommConst
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.core.util.TalderexLogUtil
import com.talderex.lib_offline_res_match.core.util.UrlPureUtil
import com.talderex.lib_offline_res_match.util.DownloadUtil
import com.talderex.lib_offline_res_match.util.DynamicResBean
import com.talderex.lib_offline_res_match.util.Md5Utils
import com.talderex.lib_offline_res_match.util.MimeTypeMapUtil
import com.talderex.lib_offline_res_match.util.ObjectSaveUtils
import com.talderex.lib_offline_res_match.util.ThreadPool
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

object ResMatchController {

    /**
     * Remembers offline-package hits keyed by the exact request URL. It is written by
     * getMelonsOfflinePkgRes and both special rules, re-checked on disk before reuse, and emptied
     * only by cleanLazyMap.
     */
    private val lazyMap = mutableMapOf<String, WebResourceResponsePkg>()

    // 动态页面缓存
    val dynamicMap = mutableMapOf<String, WebResourceResponsePkg>()

    const val DYNAMIC_HTML = "dynamicHtml"

    /**
     * Resolved on first use, so ContextDep.context() must already be usable by then;
     * downloadOnlineRes writes here and findCachedImg reads the top level of the same folder.
     */
    private val imgCacheFolder by lazy {
        ContextDep.context().cacheDir.absolutePath + "/img_cache"
    }


    /**
     * Returns a memoized hit if its file still exists, otherwise parses the URL and matches
     * against the active directory. A malformed URL skips every rule and returns null; when the
     * main match fails, special rule 1 and then special rule 2 are tried.
     */
    private fun getMelonsOfflinePkgRes(originalUrl: String): WebResourceResponsePkg? {
        log("侦测到原始请求 $originalUrl")

        lazyMap[originalUrl]?.let {
            // A memoized entry whose file has vanished is dropped so the full search below runs
            // again instead of serving a missing file.
            if (File(it.targetResPath).run { exists() && isFile }) {
                log("用 $originalUrl 找到缓存资源：${it.targetResPath}")
                return it
            } else {
                log("用 $originalUrl 找到缓存资源：${it.targetResPath}， 但是资源异常，文件找不到，查找无效")
                lazyMap.remove(originalUrl)
            }
        }

        var targetResPkg: WebResourceResponsePkg? = null

        // When parsing fails, url is null, the whole let block is skipped and the method returns
        // null without trying the special rules.
        val url = try {
            URL(originalUrl)
        } catch (e: MalformedURLException) {
            null
        }

        url?.let {
            val path = it.path
            // "/app.min.js" and "/theme.css" take this branch, but "/config.json" does not, even
            // though it also contains ".js".
            if ((path.contains(".js") && !path.contains(".json")) || path.contains(".css")) {
                // js/css 文件按 项目名/版本号 在生效区目录中匹配

                StartUpEventController.readActiveDir().filter {
                    // Matches on "projectName/version" appearing anywhere in the URL; when several
                    // packages match, only the first in readActiveDir order is used.
                    originalUrl.contains("${it.manifest.projectName}/${it.manifest.version}")
                }?.let { list ->
                    if (list.isNotEmpty()) {
                        val packages = list[0]

                        // The folder is built from indexPath, not version. For example, with
                        // project "shop", version "1.2" and indexPath "dist", a request for
                        // ".../shop/1.2/app.js" looks in <active>/shop/dist/ for an entry whose
                        // "shop/1.2/<name>" appears in the URL.
                        val targetFolderPath =
                            OfflinePkgSaveSpUtil.getActiveDir() + "/" + "${packages.manifest.projectName}/${packages.manifest.indexPath}/"

                        File(targetFolderPath).run {
                            listFiles()
                                ?.filter {
                                    // Only direct children of the folder are candidates, so files
                                    // in nested subfolders are never matched by this rule.
                                    originalUrl.contains(packages.manifest.projectName + "/" + packages.manifest.version + "/" + it.name)
                                }
                                ?.let {
                                    if (it.isNotEmpty()) {
                                        val ex = File(it[0].absolutePath).extension
                                        // Only the js and css extensions get a mime type; any
                                        // other matched file is served with an empty mime type.
                                        val mimeType = when (ex) {
                                            "js" -> {
                                                "application/x-javascript"
                                            }

                                            "css" -> {
                                                "text/css"
                                            }

                                            else -> {
                                                ""
                                            }
                                        }
                                        log("$originalUrl 匹配到生效区的css/js文件 :${File(it[0].absolutePath).absolutePath}")

                                        // isFile keeps a matching subdirectory from being returned
                                        // as a resource.
                                        if (File(it[0].absolutePath).run { exists() && isFile }) {
                                            targetResPkg =
                                                WebResourceResponsePkg(
                                                    mimeType,
                                                    "utf-8",
                                                    it[0].absolutePath
                                                )
                                            lazyMap[originalUrl] = targetResPkg!!
                                        }
                                    }
                                }
                        }
                    }
                }
            } else {
                // 处理入口url
                // 其他请求按入口 url 匹配生效区的 html
                val indexRelativeUrl = UrlPureUtil.getPureEnterUrl(originalUrl)
                // Both sides are normalized by UrlPureUtil.getPureEnterUrl, and a package matches
                // when its normalized entry URL is contained in the normalized request.
                StartUpEventController.readActiveDir().filter {
                    it != null && indexRelativeUrl.contains(
                        UrlPureUtil.getPureEnterUrl(
                            it.manifest.entryURL
                        )
                    )
                }.let { list ->
                    if (list.isNotEmpty()) {
                        val packages = list[0]
                        // The file served is always index_env.html in the package's indexPath
                        // folder, not the manifest's indexFileName.
                        val targetHtmlPath =
                            OfflinePkgSaveSpUtil.getActiveDir() + "/" + "${packages.manifest.projectName}/${packages.manifest.indexPath}/index_env.html"
                        log("$originalUrl 匹配到生效区的html文件:${targetHtmlPath} ")
                        log("检查文件是否存在:${File(targetHtmlPath).exists()} ")

                        val file = File(targetHtmlPath)
                        if (file.run { exists() && isFile }) {
                            targetResPkg =
                                WebResourceResponsePkg("text/html", "utf-8", targetHtmlPath)
                            lazyMap[originalUrl] = targetResPkg!!
                        } else {
                            // 没找到文件,自动删除无效的url对应的原始离线
                            val activeHtmlPath =
                                OfflinePkgSaveSpUtil.getActiveDir() + "/" + "${packages.manifest.projectName}/${packages.manifest.indexPath}/${packages.manifest.indexFileName}"
                            // Reached when index_env.html is missing. The whole project folder is
                            // deleted only when the indexPath folder exists but the manifest's
                            // index file is also missing. Either way targetResPkg stays null and
                            // the special rules run next.
                            val activeHtmlFile = File(activeHtmlPath)

                            val basePath =
                                OfflinePkgSaveSpUtil.getActiveDir() + "/" + "${packages.manifest.projectName}/${packages.manifest.indexPath}"

                            val baseFolder = File(basePath)
                            if (baseFolder.run { exists() && isDirectory }) {
                                if (activeHtmlFile.run { !exists() || !isFile }) {
                                    FileUtils.delete(
                                        OfflinePkgSaveSpUtil.getActiveDir() + "/" + "${packages.manifest.projectName}"
                                    )
                                }
                            } else {
                                // With no indexPath folder at all, nothing is deleted.
                                log("执行特殊规则，即使文件不存在，也不要删 " + baseFolder.absolutePath)
                            }
                        }
                    }
                }
            }

            // 没命中离线资源,尝试执行第1个特殊规则
            if (targetResPkg == null) {
                log("$originalUrl 资源查找失败，现在尝试特殊规则1")
                // A rule 1 hit is returned directly, so rule 2 below runs only when rule 1 also
                // returned null.
                val afterFirstRule = findResBySpecialRule(it, originalUrl)
                if (afterFirstRule != null) {
                    return afterFirstRule
                }
            }

            // 没命中离线资源,尝试执行第2个特殊规则
            if (targetResPkg == null) {
                log("$originalUrl 资源查找失败，现在尝试特殊规则2")
                findResBySpecialRule2(it, originalUrl)?.let {
                    targetResPkg = it
                }
            }
        }

        return targetResPkg
    }

    /**
     * 可识别为图片时查找图片缓存，否则查找动态资源
     */
    private fun getOfflineOtherRes(url: String): WebResourceResponsePkg? {
        // isImage returns the image format, or null when the URL is not recognized as an image,
        // and that choice decides which cache is searched.
        return if (CommConst.isImage(url) != null) {
            findCachedImg(url)
        } else {
            findDynamicRes(url)
        }
    }

    /**
     * Reads the persisted list on every call and matches by exact URL equality. saveDynamicObject
     * only appends, so when duplicates exist the earliest entry is used, and a missing file for
     * that entry yields null.
     */
    private fun findDynamicRes(url: String): WebResourceResponsePkg? {
        val list =
            (ObjectSaveUtils.getObject(
                ContextDep.context(),
                ObjectSaveUtils.DYNAMIC_RES_KEY
            ) as ArrayList<DynamicResBean>?)?.filter { url == it.url }

        if (!list.isNullOrEmpty()) {

            val targetR = list[0]
            log("用 $url : 找到动态资源: ${targetR.savePath}")
            if (File(targetR.savePath).let { it.exists() && it.isFile }) {
                return WebResourceResponsePkg(targetR.mimeType, "utf-8", targetR.savePath)
            }
        }
        return null
    }

    /**
     * Looks for a file named MD5(url) plus an image extension at the top level of the cache
     * folder; if several extensions match, forEach leaves the last one in ret.
     */
    private fun findCachedImg(url: String): WebResourceResponsePkg? {
        var ret: WebResourceResponsePkg? = null

        val imgName = Md5Utils.getMD5(url)

        File(imgCacheFolder).walk()
            .maxDepth(1)
            .filter { it.isFile }
            .filter {
                // Keys of mapOfImageFormat carry a leading dot, hence the "." prefix on the file's
                // extension.
                CommConst.mapOfImageFormat.keys.contains(".${it.extension}")
            }
            .filter {
                it.nameWithoutExtension == imgName
            }.forEach {
                ret = WebResourceResponsePkg(
                    CommConst.mapOfImageFormat[CommConst.isImage(it.name)] ?: "",
                    "utf-8",
                    it.absolutePath
                )
                log("用 $url 找到对应图片 ${it.absolutePath}")
            }

        return ret
    }


    /**
     * 按 url 的路径直接在生效区查找资源；
     * 路径不含后缀时，取对应目录下第一个子目录里的 medusa-index.html
     */
    private fun findResBySpecialRule(url: URL, requestUrl: String): WebResourceResponsePkg? {

        val path = url.path
        if (path.contains(".")) {
            // The extension is everything from the last dot, so "/shop/1.2/app" yields ".2/app"
            // and still takes this branch instead of the dotless one.
            val ex = path.substring(path.lastIndexOf("."))

            val mimeType = MimeTypeMapUtil.get(ex)
            log("$requestUrl 的 mimeType $mimeType ")

            mimeType?.let {
                // url.path starts with "/", so the joined path has a doubled separator;
                // isInActiveDir canonicalizes it before the confinement check.
                val targetResPath = OfflinePkgSaveSpUtil.getActiveDir() + "/" + url.path
                if (isInActiveDir(targetResPath) && File(targetResPath).run { exists() && isFile }) {
                    log("$requestUrl ->用特殊1规则找到资源 -> $targetResPath")
                    lazyMap[requestUrl] = WebResourceResponsePkg(it, "utf-8", targetResPath)
                    return lazyMap[requestUrl]
                }
            }
        } else {
            // 只有html的情况 处理,包名的二级文件index需要整合到目录里面的比较特殊的请求
            log("$requestUrl 的 $path 不包含.符号, 走唯一一个html匹配规则")

            // 处理文件被自动整合，但是url是原始的目录的情况
            if (path.contains("/")) {
                // For "/h5/promo" the folder checked is <active>/promo. For "/h5/promo/" the last
                // segment is empty, the target becomes the active directory itself, isInActiveDir
                // rejects it, and null is returned.
                val index = path.lastIndexOf("/")
                val targetFile = path.substring(index + 1)
                val targetResPath = OfflinePkgSaveSpUtil.getActiveDir() + "/" + targetFile
                if (isInActiveDir(targetResPath) && File(targetResPath).run { exists() && isDirectory }) {
                    // Only subdirectories are kept, and list[0] depends on listFiles order, which
                    // File does not guarantee.
                    val list = File(targetResPath).listFiles(FileFilter { it.isDirectory }).toList()

                    val htmlToImagesFolder = if (list.isEmpty()) {
                        // 直接返回无效数据
                        return null
                    } else {
                        list[0]
                    }
                    // 指定的index.html 名字位置
                    val indexHtmlPath =
                        "${htmlToImagesFolder.absolutePath}/medusa-index.html"
                    File(indexHtmlPath).let { file ->
                        if (file.exists() && file.isFile) {

                            lazyMap[requestUrl] = WebResourceResponsePkg(
                                "text/html", "utf-8", file.absolutePath
                            )
                            log("$requestUrl 找到特殊规则2下的html ${file.absolutePath}")
                            return lazyMap[requestUrl]
                        }
                    }
                }
                return null
            }
        }
        log("$requestUrl 特殊规则也没找到")
        return null
    }

    /**
     * 按项目名匹配离线包，把路径中的版本号替换为 indexPath 后再在生效区查找资源
     */
    private fun findResBySpecialRule2(url: URL, requestUrl: String): WebResourceResponsePkg? {

        val indexRelativeUrl = UrlPureUtil.getPureEnterUrl(requestUrl)

        val targetLists =
            StartUpEventController.readActiveDir().filter {
                it != null && indexRelativeUrl.contains(it.manifest.projectName)
            }

        if (targetLists.isEmpty()) {
            return null
        }

        val projectName = targetLists[0].manifest.projectName
        val versionName = targetLists[0].manifest.version
        val indexPath = targetLists[0].manifest.indexPath
        var path = url.path
        // replace rewrites every occurrence of "/version" in the path, not only the first.
        path = path.replace("/$versionName", "/$indexPath")

        if (path.contains(".")) {
            val ex = path.substring(path.lastIndexOf("."))
            val mimeType = MimeTypeMapUtil.get(ex)
            log("$requestUrl 的 mimeType $mimeType ")

            mimeType?.let {
                val targetResPath = OfflinePkgSaveSpUtil.getActiveDir() + "/" + path
                if (isInActiveDir(targetResPath) && File(targetResPath).run { exists() && isFile }) {
                    log("$requestUrl ->用特殊2规则找到资源 -> $targetResPath")
                    lazyMap[requestUrl] = WebResourceResponsePkg(it, "utf-8", targetResPath)
                    return lazyMap[requestUrl]
                }
            }
        } else {
            // 只有html的情况 处理,包名的二级文件index需要整合到目录里面的比较特殊的请求
            log("$requestUrl 的 $path 不包含.符号, 走唯一一个html匹配规则")

            // 处理文件被自动整合，但是url是原始的目录的情况
            if (path.contains("/")) {
                val index = path.lastIndexOf("/")
                val targetFile = path.substring(index + 1)
                val targetResPath = OfflinePkgSaveSpUtil.getActiveDir() + "/" + targetFile
                // The dotless branch works like rule 1's, but it takes the last segment of the
                // rewritten path.
                if (isInActiveDir(targetResPath) && File(targetResPath).run { exists() && isDirectory }) {
                    val list = File(targetResPath).listFiles(FileFilter { it.isDirectory }).toList()

                    val htmlToImagesFolder = if (list.isEmpty()) {
                        // 直接返回无效数据
                        return null
                    } else {
                        list[0]
                    }
                    // 指定的index.html 名字位置
                    val indexHtmlPath =
                        "${htmlToImagesFolder.absolutePath}/medusa-index.html"
                    File(indexHtmlPath).let { file ->
                        if (file.exists() && file.isFile) {

                            lazyMap[requestUrl] = WebResourceResponsePkg(
                                "text/html", "utf-8", file.absolutePath
                            )
                            log("$requestUrl 找到特殊规则2下的html ${file.absolutePath}")
                            return lazyMap[requestUrl]
                        }
                    }
                }
                return null
            }
        }
        log("$requestUrl 特殊规则2也没找到")

        return null
    }

    internal fun log(content: String) {
        TalderexLogUtil.logResMatchEvent(content)
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. Adding the separator stops
     * a sibling such as "active2" from passing as "active", and the active directory itself is
     * rejected; any IOException counts as outside.
     */
    private fun isInActiveDir(targetPath: String): Boolean {
        return try {
            val base = File(OfflinePkgSaveSpUtil.getActiveDir()).canonicalFile.path
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            File(targetPath).canonicalFile.path.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    private fun getResFromDynamicMap(url: String): WebResourceResponsePkg? {
        return dynamicMap[url]?.let {
            log("用 $url  找到动态HTML: $it")
            it
        }
    }

    /**
     * 复制文件，成功返回 true
     */
    internal fun copy(source: File, target: File): Boolean {
        var input: FileInputStream? = null
        var output: FileOutputStream? = null
        try {
            input = FileInputStream(source)
            output = FileOutputStream(target)
            val buffer = ByteArray(1024)
            var len = input.read(buffer)
            while (len > 0) {
                output.write(buffer, 0, len)
                len = input.read(buffer)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            try {
                input?.close()
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }
        return true
    }

    /**
     * Offline packages take priority over pages registered through registerDynamicPage, then
     * cached images and preloaded resources.
     */
    fun findOfflineRes(url: String): WebResourceResponsePkg? {
        // The offline lookup also covers the memo and both special rules.
        getMelonsOfflinePkgRes(url)?.let {
            return@findOfflineRes it
        }

        getResFromDynamicMap(url)?.let {
            return@findOfflineRes it
        }

        getOfflineOtherRes(url)?.let {
            return@findOfflineRes it
        }

        return null
    }

    /**
     * Images are fetched on a ThreadPool worker, because Glide's get() blocks. Each image is
     * copied into imgCacheFolder as MD5(url) plus its format, which is the name findCachedImg
     * looks for. Nothing runs if ThreadPool.getInstance() or DownloadUtil.get() returns null, and
     * failures are only logged.
     */
    fun downloadOnlineRes(url: String) {
        val format = CommConst.isImage(url)
        if (format != null) {
            log("尝试下载图片URL-> $url")
            // 图片处理
            ThreadPool.getInstance()?.execute {
                try {
                    val imageFile = Glide.with(ContextDep.context())
                        .download(url)
                        .submit(0, 0)
                        .get()
                    // 拿到了缓存文件就保存吧
                    val urlMd5 = Md5Utils.getMD5(url)
                    // The format from isImage carries its leading dot, as the keys checked in
                    // findCachedImg show, so the name reads like "<md5>.png".
                    val cacheFile = File(imgCacheFolder + "/" + urlMd5 + format)
                    val folder = File(imgCacheFolder)
                    if (!folder.exists()) {
                        folder.mkdirs()
                    }
                    if (copy(imageFile, cacheFile)) {
                        log("离线图片缓存完成: $url ----> ${cacheFile.absolutePath}")
                    }
                } catch (e: Exception) {
                    log("发现一个错误的图片下载地址:${url} ")
                }
            }
        } else {
            // 下载动态资源
            DownloadUtil.get()
                ?.download(
                    url,
                    OfflinePkgSaveSpUtil.getDownloadOtherPath(),
                    object : DownloadUtil.OnDownloadListener {

                        // Records the saved path with the response content type, so findDynamicRes
                        // can later serve the file with that mime type.
                        override fun onDownloadSuccess(path: String, contentType: String) {
                            // 记录下载结果及其 content-type 对应的 mimeType
                            saveDynamicObject(url, path, contentType)
                        }

                        override fun onDownloading(progress: Int) {
                        }

                        // Failures and progress are ignored, so a failed download leaves no record
                        // and the URL simply stays unmatched.
                        override fun onDownloadFailed(eStr: String) {
                        }
                    })
        }
    }

    /**
     * Drops parameters after the first ";", so "text/html; charset=utf-8" becomes "text/html"; the
     * text is not trimmed.
     */
    private fun getMimeTypeFromContentType(contentType: String): String {
        return if (contentType.contains(";")) {
            val index = contentType.indexOf(";")
            contentType.substring(0, index)
        } else {
            contentType
        }
    }

    /**
     * Synchronized so concurrent download callbacks do not interleave this read-append-save of the
     * persisted list. It appends without removing earlier entries for the same URL.
     */
    @Synchronized
    internal fun saveDynamicObject(url: String, path: String, mimeType: String) {
        log("保存$url 对应的动态资源 $path")

        val list = (ObjectSaveUtils.getObject(
            ContextDep.context(),
            ObjectSaveUtils.DYNAMIC_RES_KEY
        ) as ArrayList<DynamicResBean>?) ?: arrayListOf()
        list.add(DynamicResBean(url, path, getMimeTypeFromContentType(mimeType)))
        ObjectSaveUtils.saveObject(
            ContextDep.context(),
            ObjectSaveUtils.DYNAMIC_RES_KEY,
            list
        )
    }

    /**
     * After clearing, the next lookup for each URL resolves from disk again instead of reusing a
     * remembered path.
     */
    fun cleanLazyMap() {
        lazyMap.clear()
    }

    /**
     * Replaces any earlier page for the same URL. The file is not checked here; it is always
     * served as text/html.
     */
    fun registerDynamicPage(url: String, filePath: String) {
        dynamicMap[url] = WebResourceResponsePkg(
            "text/html", "utf-8", filePath
        )
    }
}
