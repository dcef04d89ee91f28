/*
 * Converts images to and from Base64 text with Android's Base64 DEFAULT flags, which wrap lines.
 * createImageThumbBase64 decodes a file, scales it to 35 percent and re-encodes it as JPEG at
 * quality 100 before encoding. imageToBase64 encodes the file's bytes as stored, with no decoding
 * or recompression.
 */
package com.braranor.web_container.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.text.TextUtils
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException

import kotlin.math.roundToInt

object Base64Util {

    /**
     * 将bitmap转换成base64字符串
     */
    private fun bitmapToBase64(bitmap: Bitmap?): String? {
        // A null bitmap or an IOException leaves the result null.
        var result: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            if (bitmap != null) {
                baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                baos.flush()
                baos.close()
                val bitmapBytes = baos.toByteArray()
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (baos != null) {
                    baos.flush()
                    baos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * 将base64字符串转换成Bitmap
     */
    fun base64ToBitmap(base64String: String?): Bitmap? {
        // Base64.decode throws on malformed input, and decodeByteArray returns null when the bytes
        // are not a supported image.
        val bytes: ByteArray =
            Base64.decode(base64String, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * 生成略缩图base64String
     */
    fun createImageThumbBase64(path: String): String {
        var base64String: String? = ""
        // A path that cannot be decoded returns "".
        val bitmap: Bitmap = BitmapFactory.decodeFile(path) ?: return base64String!!
        //设置略缩图大小
        val width = bitmap.width * 0.35f
        // Example: 1000x800 becomes 350x280; extractThumbnail scales and center-crops the image to
        // that size.
        val height = bitmap.height * 0.35f
        val tempBitmap = ThumbnailUtils.extractThumbnail(bitmap, width.roundToInt(), height.roundToInt())
        //获取略缩图 base64String
        base64String = bitmapToBase64(tempBitmap)
        // A null encoding is mapped to "", so callers always get a non-null string.
        if (base64String == null) {
            base64String = ""
        }
        return base64String
    }

    /**
     * 将图片转换成Base64编码的字符串
     */
    fun imageToBase64(imagePath: String?): String? {
        // A null or empty path returns null without touching the file system.
        if (TextUtils.isEmpty(imagePath))
            return null
        var inputStream: FileInputStream? = null
        return try {
            // Any exception while opening or reading the file returns null; the stream is closed
            // in finally either way.
            inputStream = FileInputStream(imagePath)
            val data = ByteArray(inputStream.available())
            inputStream.read(data)
            Base64.encodeToString(data, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

}
