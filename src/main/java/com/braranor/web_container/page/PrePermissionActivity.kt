/*
 * Asks for storage, camera and microphone permissions as soon as it is created. It then either
 * opens the shortcut scan screen or shows a denial toast, and closes itself in both cases.
 */
package com.braranor.web_container.page

import android.Manifest
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.braranor.web_container.R

import com.blankj.utilcode.util.ToastUtils
import com.braranor.web_container.core.PermissionUtil

class PrePermissionActivity : AppCompatActivity() {
    fun init() {
        val applyPermissionList = arrayListOf<String>().apply {
            // 文件相关权限
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // 相机权限
            add(Manifest.permission.CAMERA)
            // 录音权限
            add(Manifest.permission.RECORD_AUDIO)
        }
        PermissionUtil.callPermissionApply(
            applyPermissionList,
            {
                // finish only marks this screen to close, so the scan screen is still started from
                // it.
                finish()
                startActivity(Intent(this, ScanQRcodeActivityForShortcut::class.java))
            },
            {
                ToastUtils.showLong("权限被拒绝...")
                finish()
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pre_permission)
        init()
    }
}
