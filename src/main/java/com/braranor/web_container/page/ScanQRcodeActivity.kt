/*
 * Reads a code either from an image file named in the launch intent or from a scanner screen
 * started for a result. A code read from a file goes straight to the web view screen as
 * urlFromScanActivity. A code from the scanner goes through onQrAnalyzeSuccess, which subclasses
 * can override. The base version adds the env value as a query parameter, posts the text on the
 * on_scan_code_result channel, and then closes.
 */
package com.braranor.web_container.page

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.ToastUtils
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.ixmeto.scanlib.ScanConfig
import com.ixmeto.scanlib.XsScanActivity

import java.io.File

import l.a.a

/**
 * 扫描二维码（或者条形码）
 */
open class ScanQRcodeActivity : AppCompatActivity() {

    companion object {
        /**
         * Only checked in onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSION = 2
    }

    private var imgPath : String? = null

    /**
     * Does nothing for a null path; onCreate calls it only with a non-empty one.
     */
    private fun scanBitmap(imgPath: String?) {
        if (imgPath != null) {
            // 识别图片中的二维码
            val data: String? =
                a.c(this, Uri.fromFile(File(imgPath)))
            // Unlike scanner results, the decoded text is trimmed and opened without the env
            // parameter.
            if (data != null) {
                Log.d("scanBitmapTag","== scanBitmap ==$data")

                val newIntent = Intent(this, NativeWebViewActivity::class.java)
                newIntent.putExtra("urlFromScanActivity", data.trim())
                startActivity(newIntent)
                finish()
            } else {
                ToastUtils.showLong("无法识别的二维码...")
                finish()
            }
        }
    }

    private fun startScan() {
        XsScanActivity.startActivityForResult(
            this,
            XsScanActivity.CODE_REQUEST_SCAN,
            ScanConfig(
                singleScan = true,
                showToolbar = true,
            )
        )
        // 关闭activity切换的动画
        this.overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data) //结果回调
        Log.d("onActivityResultTag","requestCode->$requestCode || resultCode->$resultCode")

        // Results for other request codes are ignored.
        if (requestCode == XsScanActivity.CODE_REQUEST_SCAN) {
            // A missing intent or extra becomes an empty string, which onQrAnalyzeSuccess treats
            // as nothing scanned.
            var scanResult = ""
            if (data != null) {
                scanResult = data.getStringExtra("key_scan_result") ?: ""
            }
            Log.d("onActivityResultTag","识别结果为 $scanResult")
            onQrAnalyzeSuccess(scanResult)
        }
    }

    open fun onQrAnalyzeSuccess(result: String) {
        Log.d("scanBitmapTag","== 识别的二维码或条形码成功 ==$result")

        val env = OfflinePkgSaveSpUtil.getEnv()
        // Nothing scanned (the scanner was closed) posts no result, which the page gets as a failure.
        val newResult = if(result.isEmpty()) null else if(result.indexOf("?") > 0) result + "&env=" + env else result + "?env=" + env

        // 通过LiveDataBus发送扫码结果
        LiveDataBus.get()
            .getAliveOwnerChannel<String>("on_scan_code_result")
            .postValue(newResult)
        // Closes even when nothing was scanned, so the listener learns the outcome only from the
        // posted value.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imgPath = intent.getStringExtra("imgPath")
        // An empty or missing imgPath starts the live scanner instead of reading a file.
        if (!TextUtils.isEmpty(imgPath)) {
            scanBitmap(imgPath)
        } else {
            startScan()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            var isAllGranted = true
            // An empty grant array leaves isAllGranted true, so the scan starts.
            for (grantResult in grantResults) {
                isAllGranted = isAllGranted and (grantResult == PackageManager.PERMISSION_GRANTED)
            }
            if (isAllGranted) {
                startScan()
            } else {
                Toast.makeText(this, "用户拒绝了权限", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
