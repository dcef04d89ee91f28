/*
 * Registers an already saved image or video file with the system media store so it appears in the
 * gallery. insertIntoMediaStore builds the entry's columns and takes the MIME type from
 * mimeTypeOf. On Android 10 and above it creates a new entry under Pictures or Movies and copies
 * the file's bytes into it. Below that it records the file's absolute path instead. scanFile is a
 * separate route that only asks the media scanner to index one path.
 */
package com.braranor.web_container.core

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File

/**
 * 把已保存的图片或视频登记到系统相册
 */
object MediaSaveUtil {

    /**
     * Android 10 起相册不再接受文件路径: 新建一条相册记录并把文件内容写进去
     */
    fun insertIntoMediaStore(context: Context, isVideo: Boolean, saveFile: File, createTime: Long) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, saveFile.name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(saveFile, isVideo))
        // DATE_ADDED is stored in seconds while DATE_TAKEN keeps milliseconds, so only this column
        // divides createTime; for example 12345 ms becomes 12.
        values.put(MediaStore.MediaColumns.DATE_ADDED, createTime / 1000)
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, createTime)
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            // When the insert gives no URI the method returns without writing anything; otherwise
            // the new entry gets its content only from the copy below.
            val uri = resolver.insert(collection, values) ?: return
            // If no output stream can be opened, the copy is skipped.
            resolver.openOutputStream(uri)?.use { out -> saveFile.inputStream().use { it.copyTo(out) } }
        } else {
            // Before Android 10 the entry points at the existing file by path, and no bytes are
            // copied.
            values.put(MediaStore.MediaColumns.DATA, saveFile.absolutePath)
            resolver.insert(collection, values)
        }
    }

    fun scanFile(context: Context, filePath: String) {
        // Passing null MIME types lets the scanner infer the type, and the null callback means
        // completion is not reported.
        MediaScannerConnection.scanFile(context, arrayOf(filePath), null, null)
    }

    private fun mimeTypeOf(file: File, isVideo: Boolean): String {
        // The extension is lower-cased before lookup, so "clip.MOV" is looked up as "mov". A file
        // with an unknown or missing extension falls back to video/mp4 or image/jpeg according to
        // isVideo.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: if (isVideo) "video/mp4" else "image/jpeg"
    }
}
