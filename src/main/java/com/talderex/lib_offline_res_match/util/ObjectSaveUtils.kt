/*
 * Stores one object with Java serialization in an app-private file and reads it back. saveObject
 * replaces the file's contents and getObject returns the last object stored under that name. Both
 * methods catch their exceptions, so a failed call leaves no thrown error for the caller: a failed
 * read returns null, and a failed write only prints a stack trace.
 */
package com.talderex.lib_offline_res_match.util

import android.content.Context
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object ObjectSaveUtils {
    /**
     * File name constant that callers can pass as fileName.
     */
    const val DYNAMIC_RES_KEY = "dynamicResBeanKey"

    /**
     * 获取本地对象
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return 该文件所对应的对象
     */
    fun getObject(context: Context, fileName: String?): Any? {
        var fis: FileInputStream? = null
        var ois: ObjectInputStream? = null
        try {
            fis = context.openFileInput(fileName)
            ois = ObjectInputStream(fis)
            // The caller must cast the result. The stored class has to match the class on the
            // reading side.
            return ois.readObject()
        } catch (e: Exception) {
        } finally {
            try {
                if (fis != null) {
                    fis.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                if (ois != null) {
                    ois.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * 保存对象到本地
     *
     * @param context     上下文
     * @param fileName    文件名
     * @param saveObject 要保存的对象
     */
    fun saveObject(context: Context, fileName: String?, saveObject: Any?) {
        // 使用try catch方便在最后释放io资源  
        var fos: FileOutputStream? = null
        var oos: ObjectOutputStream? = null
        try {
            // MODE_PRIVATE truncates the existing file, so only the latest object is kept.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)
            oos = ObjectOutputStream(fos)
            oos.writeObject(saveObject)
        } catch (e: Exception) {
            // An object that is not Serializable fails here with NotSerializableException and is
            // only printed.
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                oos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
