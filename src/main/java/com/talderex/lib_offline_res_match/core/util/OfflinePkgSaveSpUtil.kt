/*
 * Every path getter rebuilds its path from env on each read, so each access calls the env function
 * again and rewrites its value to SP. A change of env therefore moves all later temp, active and
 * other paths, while the two log paths under cacheDir stay fixed. The JvmName-renamed property
 * getters sit beside explicit get functions so Java callers have both forms.
 */
package com.talderex.lib_offline_res_match.core.util

import com.blankj.utilcode.util.SPUtils
import com.talderex.lib_offline_res_match.context.ContextDep

/**
 * 离线包的环境与保存路径：{filesDir}/offline/{env}/temp 与 active，每个包一个 {projectName} 文件夹。
 * 环境取自 init 传入的方法并存入 SP；未 init 时读 SP 里上次的值。
 */
object OfflinePkgSaveSpUtil {
    const val manifestJsonKey = "manifest.json"
    const val metaJsonKey = "meta.json"
    const val registerJsonKey = "register.json"
    private const val envFuncKey = "offlinePkgEnvFunc"

    private var envFunc: (() -> String)? = null

    fun init(envFunc: () -> String) {
        this.envFunc = envFunc
    }

    /**
     * Renaming the property getter frees the name getEnv for the explicit function below; without
     * it, the two would clash on the JVM.
     */
    @get:JvmName("envValue")
    val env: String
        get() = envFunc?.invoke()?.also { SPUtils.getInstance().put(envFuncKey, it) }
            ?: SPUtils.getInstance().getString(envFuncKey, "release")

    fun getEnv(): String = env

    /**
     * Recomputed on each read rather than cached.
     */
    private val root: String
        get() = ContextDep.context().filesDir.absolutePath + "/offline/" + env

    @get:JvmName("activeDirValue")
    val activeDir: String
        get() = "$root/active"

    fun getActiveDir(): String = activeDir

    @get:JvmName("tempDirValue")
    val tempDir: String
        get() = "$root/temp"

    fun getTempDir(): String = tempDir

    // 预加载的其他资源
    fun getDownloadOtherPath(): String = "$root/other"

    /**
     * Log files live under cacheDir and do not depend on env.
     */
    @get:JvmName("exactLogSavePathValue")
    val exactLogSavePath: String
        get() = ContextDep.context().cacheDir.absolutePath + "/offline_log/exact.log"

    fun getExactLogSavePath(): String = exactLogSavePath

    @get:JvmName("systemLogSavePathValue")
    val systemLogSavePath: String
        get() = ContextDep.context().cacheDir.absolutePath + "/offline_log/system.log"

    fun getSystemLogSavePath(): String = systemLogSavePath

    /**
     * Example: projectName demo gives {activeDir}/demo/meta.json.
     */
    fun getActiveMetaJsonFilePath(projectName: String) = "$activeDir/$projectName/$metaJsonKey"

    fun getActiveManifestJsonFilePath(projectName: String) = "$activeDir/$projectName/$manifestJsonKey"

    fun getTempMetaJsonFilePath(projectName: String) = "$tempDir/$projectName/$metaJsonKey"

    fun getTempManifestJsonFilePath(projectName: String) = "$tempDir/$projectName/$manifestJsonKey"
}
