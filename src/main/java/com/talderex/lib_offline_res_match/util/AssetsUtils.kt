/*
 * Recursively copies an assets folder tree to the file system.
 */
package com.talderex.lib_offline_res_match.util

import android.content.Context
import java.io.File

object AssetsUtils {
    /**
     * 把 assets/{assetDir} 下的全部内容（含子目录）复制到 destDir
     */
    fun CopyAssets(context: Context, assetDir: String, destDir: String) {
        // A null listing stops the copy before any folder is created.
        val names = context.assets.list(assetDir) ?: return
        File(destDir).mkdirs()
        names.forEach { name ->
            val from = "$assetDir/$name"
            // Entries that list no children are copied as files; all others recurse with both
            // paths extended by the same name.
            if (context.assets.list(from).isNullOrEmpty()) {
                context.assets.open(from).use { input -> File(destDir, name).outputStream().use { input.copyTo(it) } }
            } else {
                CopyAssets(context, from, "$destDir/$name")
            }
        }
    }
}
