/*
 * Replaces the result step, so a scan opens the web view screen with the trimmed text, with no env
 * parameter and no bus post; an empty result shows a toast and closes the screen.
 */
package com.braranor.web_container.page

import android.content.Intent
import android.text.TextUtils
import android.util.Log

import com.blankj.utilcode.util.ToastUtils

/**
 * 使用ShortCut跳转扫码使用此类
 */
class ScanQRcodeActivityForShortcut : ScanQRcodeActivity() {
    override fun onQrAnalyzeSuccess(result: String) {
        Log.i("ShortCutTAG","== 识别的二维码或条形码成功 ==$result")
        if(TextUtils.isEmpty(result)) {
            ToastUtils.showLong("无法识别的二维码")
            finish()
        } else {
            val newIntent = Intent(this, NativeWebViewActivity::class.java)
            newIntent.putExtra("urlFromScanActivity", result.trim())
            startActivity(newIntent)
            finish()
        }
    }
}
