/*
 * Runs a full-screen capture screen for photos, videos or both, set up from a JSON jumpParams
 * extra, and reports one result when it closes. readIntent fills a CameraBean, and initCameraView
 * turns it into JCameraView features, hint text, save folder and maximum duration. A capture
 * callback stores an OpenCameraResultBean and finishes the activity, while cancel and camera
 * errors just finish it. onDestroy then posts whatever is stored, possibly null, to the
 * on_open_camera_result LiveDataBus channel, so listeners learn the outcome only after the screen
 * is gone.
 */
package com.braranor.web_container.page

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.cjt2325.cameralibrary.JCameraView
import com.cjt2325.cameralibrary.listener.ErrorListener
import com.cjt2325.cameralibrary.listener.JCameraListener
import com.cjt2325.cameralibrary.util.FileUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.braranor.web_container.R
import com.braranor.web_container.base.BaseActivity

class CameraActivity : BaseActivity() {

    /**
     * Keeps its defaults when the intent has no jumpParams or when that text fails to parse.
     */
    private var bean = CameraBean()

    /**
     * Stays null if the user leaves without capturing, and onDestroy posts it either way, so a
     * cancel posts null.
     */
    private var openCameraResult: OpenCameraResultBean? = null

    private val jcameraview by lazy { findViewById<JCameraView>(R.id.jcameraview) }


    // JCameraView button states: record only, capture only, both
    private fun getFeatures(type: String): Int {
        // Matching is exact and case-sensitive, so "Photo" or an empty type gets the combined
        // mode.
        return when (type) {
            "video" -> {
                258
            }
            "photo" -> {
                257
            }
            else -> {
                259
            }
        }
    }

    private fun getTips(type: String): String {
        // Uses the same keys as getFeatures, so the hint matches the buttons that are enabled.
        return when (type) {
            "video" -> {
                "长按摄像"
            }
            "photo" -> {
                "轻触拍照"
            }
            else -> {
                "轻触拍照，长按摄像"
            }
        }
    }

    private fun initCameraView() {
        // Videos go to a JCamera folder under the app cache, while photos and first frames go
        // through FileUtil.saveBitmap with the same folder name.
        val fileDir = cacheDir.toString() + "/" + "JCamera"
        jcameraview.setSaveVideoPath(fileDir)
        jcameraview.setFeatures(getFeatures(bean.type))
        // Converts seconds to milliseconds, so the default of 20 gives 20000.
        jcameraview.setDuration(bean.videoMaxSecond * 1000)
        jcameraview.setTip(getTips(bean.type))
        jcameraview.setMediaQuality(2000000)
        jcameraview.setErrorLisenter(object : ErrorListener {
            override fun onError() {
                Log.i("CJT", "camera error")
                // Closing here posts a null result from onDestroy unless a capture has already set
                // one.
                finish()
            }

            override fun AudioPermissionError() {
                Toast.makeText(this@CameraActivity, "录音权限申请失败", Toast.LENGTH_SHORT).show()
            }
        })
        jcameraview.setJCameraLisenter(object : JCameraListener {
            override fun captureSuccess(bitmap: Bitmap) {
                val path = FileUtil.saveBitmap("JCamera", bitmap)
                // The same saved path fills two of the result's slots, and the requested quality
                // is passed along; the video branch below does not pass quality.
                openCameraResult = OpenCameraResultBean("photo", path, bean.quality, path)
                // finish leads to onDestroy, and that is where the result is posted.
                finish()
            }

            override fun recordSuccess(url: String, firstFrame: Bitmap) {
                val firstFramePath = FileUtil.saveBitmap("JCamera", firstFrame)
                Log.i("CJT", "url = $url, Bitmap = $firstFramePath")
                // JCameraView supplies the recorded file URL; only the first frame is saved here,
                // as thumbLocalPath.
                openCameraResult = OpenCameraResultBean("video", url, thumbLocalPath = firstFramePath)
                finish()
            }
        })

        // Cancels the capture and leaves openCameraResult null.
        jcameraview.setLeftClickListener { finish() }

        jcameraview.setRightClickListener { Toast.makeText(this@CameraActivity, "Right", Toast.LENGTH_SHORT).show() }
    }

    private fun postResult() {
        LiveDataBus.get().getAliveOwnerChannel<OpenCameraResultBean>("on_open_camera_result").postValue(openCameraResult)
    }

    private fun readIntent() {
        val extras = intent.extras ?: return
        val jumpParams = extras.getString("jumpParams") ?: return
        // initCameraView reads bean, so this must run before it for the parsed options to take
        // effect.
        bean = CameraBean.parse(jumpParams) ?: CameraBean()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_camera
    }

    override fun initData() {
        readIntent()
    }

    override fun initView() {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        initCameraView()
    }

    override fun initListener() {

    }

    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            jcameraview.releasePointerCapture()
        }
        // Posting here lets capture, cancel and error exits all report through one channel once
        // the activity is destroyed.
        postResult()
    }

    override fun onPause() {
        super.onPause()
        // Passes the activity's lifecycle on to the camera view.
        jcameraview.onPause()
    }

    override fun onResume() {
        super.onResume()
        jcameraview.onResume()
    }

    override fun onStart() {
        super.onStart()
        //设置全屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Set on every start so the immersive flags come back after the user returns to this
            // screen.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }
}
