/*
 * Runs a camera barcode scanner that returns the first decoded value to its caller, or an empty
 * string when the user leaves. A caller launches it through the companion's
 * startActivityForResult, which puts a ScanConfig in the intent, and initUI reads that config back
 * to hide the flash and album buttons. Live camera results and photos picked from the gallery both
 * end in callbackResult, which sets result code 7, puts the text under KEY_SCAN_RESULT and
 * finishes. The identify flags choose decode formats only for gallery photos.
 */
package com.ixmeto.scanlib

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat

import com.google.mlkit.vision.barcode.Barcode
import com.braranor.web_container.R

import com.king.mlkit.vision.barcode.BarcodeCameraScanActivity
import com.king.mlkit.vision.barcode.BarcodeDecoder
import com.king.mlkit.vision.camera.AnalyzeResult
import com.king.mlkit.vision.camera.analyze.Analyzer
import com.king.mlkit.vision.camera.util.LogUtils

open class XsScanActivity : BarcodeCameraScanActivity() {

    /**
     * Holds the torch state the next tap applies, so the first tap turns the torch on.
     */
    var openFlash = true
    var scanConfig : ScanConfig = ScanConfig()
    lateinit var btnOpenFlash: AppCompatImageButton
    lateinit var btnOpenAlbum: AppCompatImageButton


    override fun getLayoutId(): Int {
        return R.layout.activity_xs_scan
    }

    override fun initCameraScan() {
        super.initCameraScan()
        // 设置相机配置
        cameraScan.setPlayBeep(true)
        cameraScan.setVibrate(true)
        // 初始化解码配置
        cameraScan.setCameraConfig(
            com.king.mlkit.vision.camera.config.ResolutionCameraConfig(
                this
            )
        )
    }

    override fun initUI() {
        super.initUI()
        // Falls back to all-default options when the launching intent carries no config.
        scanConfig = intent.getParcelableExtra (KEY_SCAN_CONFIG) ?: ScanConfig()
        btnOpenFlash = findViewById(R.id.btn_openflash)
        btnOpenAlbum = findViewById(R.id.btn_openalbum)
        if (!scanConfig.showFlashLight){
          btnOpenFlash.visibility = View.GONE
        }
        if (!scanConfig.showPhotoAlbum) {
            btnOpenAlbum.visibility = View.GONE
        }

    }

    /**
     * 扫描结果回调
     *
     * @param result 返回结果
     */
     override fun onScanResultCallback(result: AnalyzeResult<List<Barcode>>) {
         // Stops frame analysis so no further frames produce a second result while the activity
         // finishes.
         cameraScan.setAnalyzeImage(false)

        // Only the first detected barcode is used, and its displayValue becomes the result.
        callbackResult(result.result[0].displayValue)
    }

    override fun onScanResultFailure() {
        super.onScanResultFailure()

    }
    private fun callbackResult(result: String){
        val intent =  Intent()
        intent.putExtra(KEY_SCAN_RESULT, result)
        // The result code is 7 even for the empty result from close or back, so an empty string
        // marks that the user left without a scan.
        setResult(CODE_RESULT_SCAN, intent)
        finish()
    }

    /**
     * 开启/关闭闪光灯
     *
     * @param view
     */
    fun onOpenFlash(view: View){
        // Applies the current flag, then flips it, so taps go on, off, on, and so on.
        cameraScan.enableTorch(openFlash)
        openFlash = !openFlash
    }
    fun onOpenAlbum(view: View){
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "image/*"
        )
        // The picked image comes back through onActivityResult with request code 8.
        startActivityForResult(intent, CODE_REQUEST_ALBUM)
    }

    /**
     * 关闭页面
     *
     * @param view
     */
    fun onClose(view: View) {
        callbackResult("")
    }

    override fun onBackPressed() {
        // Sets the empty result first, so the result that super's finish delivers is code 7 rather
        // than a cancel.
        callbackResult("")
        super.onBackPressed()
    }
    private fun processPhoto(intent: Intent?) {
       // A null intent skips decoding and shows no message.
       if (intent != null) {
       try {
            // Errors from loading the full-size bitmap or from decoding it are caught below and
            // shown as a long toast.
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, intent.data)
            BarcodeDecoder.process(
                bitmap,
                object : Analyzer.OnAnalyzeListener<List<Barcode>> {
                    override fun onSuccess(data: List<Barcode>) {
                        // An empty list means decoding ran but found nothing. In that case the
                        // activity stays open, so the user can pick another photo.
                        if (data.isNotEmpty())
                        {
                            val result = data[0].displayValue
                            Toast.makeText(this@XsScanActivity, result, Toast.LENGTH_SHORT).show()
                            callbackResult(result)
                        }
                        else
                        {
                            LogUtils.d("result is null")
                            Toast.makeText(this@XsScanActivity, "未识别到二维码", Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onFailure() {
                        LogUtils.d("onFailure")
                        Toast.makeText(this@XsScanActivity, "识别二维码失败", Toast.LENGTH_LONG).show()
                    }
                // QR codes only, every format but QR (0x1EFF), or every format
                }, if (!scanConfig.identifyBarcode) Barcode.FORMAT_QR_CODE else if (!scanConfig.identifyQrCode) 0x1EFF else Barcode.FORMAT_ALL_FORMATS
            )
        } catch (error: Exception) {
            error.printStackTrace()
            Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
        }
       }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_REQUEST_ALBUM) {
            processPhoto(data)
        }
    }
     companion object{
         /**
          * Being private, this key is filled only through startActivityForResult below.
          */
         private const val KEY_SCAN_CONFIG = "key_scan_config"
         const val KEY_SCAN_RESULT = "key_scan_result"
         const val CODE_REQUEST_ALBUM = 8
         const val CODE_REQUEST_SCAN = 6
         const val CODE_RESULT_SCAN = 7
         /**
          * Starts the scanner for the given request code. The caller's onActivityResult later
          * receives code 7, with the text under KEY_SCAN_RESULT.
          */
         fun startActivityForResult(activity: Activity,requestCode: Int,scanConfig: ScanConfig= ScanConfig()) {
             val intent = Intent(activity,XsScanActivity::class.java)
             intent.putExtra(KEY_SCAN_CONFIG,scanConfig)
             ActivityCompat.startActivityForResult(activity, intent, requestCode,null)
         }
    }

}
