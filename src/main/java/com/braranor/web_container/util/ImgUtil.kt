/*
 * Downscales an image file and saves it as a JPEG under the app cache's cacheImg folder, returning
 * the saved path. Each public method reads only the bounds first, picks a power-of-two sample size
 * for its target box, decodes the scaled bitmap, then writes it at quality 80 through
 * compressBmpToFile. Both public methods use the same folder and naming, so calling both for one
 * source leaves only the later result on disk.
 */
package com.braranor.web_container.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.talderex.lib_offline_res_match.context.ContextDep
import java.io.File
import java.io.FileOutputStream

object ImgUtil {
    /**
     * Resolved on first use, so the context source must be ready before the first compress call.
     */
    private val mContext by lazy { ContextDep.context() }

    /**
     * Expects options already filled by a bounds-only decode. Example: a 4000x3000 source with an
     * 800 target gives halves of 2000 and 1500. 1500/1 and 2000/1 are both at least 800, so the
     * size becomes 2. Then 750 < 800 stops the loop, so it returns 2 and the decode is 2000x1500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // 源图片的高度和宽度
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        // If either side is larger, the loop still runs, but it only doubles while both halves
        // reach the target. A 1000x600 source with an 800 target stays at 1.
        if (height > reqHeight || width > reqWidth) {
            // 实际宽高的一半
            val heightRatio = height / 2
            val widthRatio = width / 2
            // 按2的倍数增大采样率，保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            while ((heightRatio / inSampleSize >= reqHeight && widthRatio / inSampleSize >= reqWidth)) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Returns false when the file could not be written.
     */
    private fun compressBmpToFile(bmp: Bitmap, file: File): Boolean {
        var out: FileOutputStream? = null
        try {
            // The stream is closed in finally even when compress or flush throws, and any
            // exception gives false.
            out = FileOutputStream(file)
            // 格式为 JPEG
            val written = bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
            // Returns compress's own success flag, not just whether the stream opened.
            return written
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            out?.close()
        }
    }

    fun compressImg(filePath: String): String {
        val file = File(filePath)

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)// 确定options.outHeight与options.outWidth
        // On an undecodable file, outWidth and outHeight are not positive, so this yields 1 and
        // the second decode returns null.
        options.inSampleSize = calculateInSampleSize(options, 800, 800)
        options.inJustDecodeBounds = false
        val bmp = BitmapFactory.decodeFile(filePath, options)

        val saveFolderPath = mContext.cacheDir.absolutePath + "/cacheImg/"
        val thubmImgFolder = File(saveFolderPath)
        if (!thubmImgFolder.exists()) {
            thubmImgFolder.mkdirs()
        }
        // Inputs with the same nameWithoutExtension write to the same output file.
        val compressAbsoluteFileStr = saveFolderPath + file.nameWithoutExtension + ".jpg"
        // An undecodable input or a failed write gives an empty string.
        if (bmp == null) {
            return ""
        }
        if (!compressBmpToFile(bmp, File(compressAbsoluteFileStr))) return ""
        return compressAbsoluteFileStr
    }

    /**
     * @param large 为 true 时按 1300*1300 压缩，否则按 300*300
     */
    fun compressImgForThumb(filePath: String, large: Boolean = false): String {
        val file = File(filePath)

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)// 确定options.outHeight与options.outWidth
        if (large) {
            // Uses a 1300 box when large is true and a 300 box otherwise. Only the sample size
            // differs from compressImg.
            options.inSampleSize = calculateInSampleSize(options, 1300, 1300)
        } else {
            options.inSampleSize = calculateInSampleSize(options, 300, 300)
        }
        options.inJustDecodeBounds = false
        val bmp = BitmapFactory.decodeFile(filePath, options)

        val saveFolderPath = mContext.cacheDir.absolutePath + "/cacheImg/"
        val thubmImgFolder = File(saveFolderPath)
        if (!thubmImgFolder.exists()) {
            thubmImgFolder.mkdirs()
        }
        val compressAbsoluteFileStr = saveFolderPath + file.nameWithoutExtension + ".jpg"
        // An undecodable input or a failed write gives an empty string.
        if (bmp == null) {
            return ""
        }
        if (!compressBmpToFile(bmp, File(compressAbsoluteFileStr))) return ""
        return compressAbsoluteFileStr
    }
}
