package com.braranor.web_container.core

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File

/**
 * 把已保存的图片或视频登记到系统相册
 */
object MediaSaveUtil {

    fun insertIntoMediaStore(context: Context, isVideo: Boolean, saveFile: File, createTime: Long) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.TITLE, saveFile.name)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, saveFile.name)
        values.put(MediaStore.MediaColumns.DATA, saveFile.absolutePath)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(saveFile, isVideo))
        values.put(MediaStore.MediaColumns.SIZE, saveFile.length())
        values.put(MediaStore.MediaColumns.DATE_ADDED, createTime / 1000)
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, createTime)
        val uri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.insert(uri, values)
    }

    fun scanFile(context: Context, filePath: String) {
        MediaScannerConnection.scanFile(context, arrayOf(filePath), null, null)
    }

    private fun mimeTypeOf(file: File, isVideo: Boolean): String {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: if (isVideo) "video/mp4" else "image/jpeg"
    }
}
