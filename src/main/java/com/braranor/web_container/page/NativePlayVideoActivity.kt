/*
 * Plays one video described by the "jumpParams" JSON extra. readIntent must fill bean before
 * startPlay reads it. An accelerometer listener, registered on resume and removed on pause, lets
 * Jzvd switch to fullscreen automatically.
 */
package com.braranor.web_container.page

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

import com.gyf.immersionbar.ImmersionBar
import com.braranor.web_container.R

import cn.jzvd.JZDataSource
import cn.jzvd.JZUtils
import cn.jzvd.Jzvd

import com.bumptech.glide.Glide
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.util.VideoProxyHandler

class NativePlayVideoActivity : BaseActivity() {

    private var bean = NativePlayVideoBean("","","")

    private val mSensorManager: SensorManager by lazy {
        getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    private val mSensorEventListener : Jzvd.JZAutoFullscreenListener by lazy {
        Jzvd.JZAutoFullscreenListener()
    }

    private val jz_video by lazy { findViewById<MyJzvdStd>(R.id.jz_video) }

    override fun getLayoutId(): Int {
        return R.layout.activity_play_video
    }

    override fun initData() {
        readIntent()
        ImmersionBar.with(this)
            .statusBarColor(R.color.transparent)
            .statusBarDarkFont(false)
            .init()
    }

    override fun initView() {
        startPlay()
    }

    override fun initListener() {

    }

    private fun readIntent() {
        // If the extras or the key are missing, or the JSON fails to parse, bean keeps empty
        // strings.
        val bundle = intent.extras ?: return
        val jsonStr = bundle.getString("jumpParams")
        if(jsonStr == null)return
        bean = NativePlayVideoBean.parse(jsonStr) ?: NativePlayVideoBean("","","")
    }

    private fun startPlay() {
        val sources = linkedMapOf<String, String>()
        // 区分网络视频和本地视频
        val playUrl: String = if(bean.url.startsWith("http") || bean.url.startsWith("https")){
            // Network URLs are played through the URL that VideoProxyHandler's proxy returns,
            // while other URLs are used unchanged.
            VideoProxyHandler.getProxy(this).getProxyUrl(bean.url)
        }else{
            "${bean.url}"
        }
        // There is only one quality entry, so currentUrlIndex 0 selects it.
        sources.put(
            "高清", playUrl
        )
        val videoSource = JZDataSource(sources, "${bean.name}")
        videoSource.looping = true
        videoSource.currentUrlIndex = 0
        videoSource.headerMap["key"] = ""
        jz_video.setUp(videoSource, Jzvd.SCREEN_NORMAL)
        // The player is sized at a 9:16 portrait ratio.
        jz_video.widthRatio = 9
        jz_video.heightRatio = 16
        // When coverImage is blank, the cover is loaded from the video URL with a snapshot query
        // appended.
        val defCover = bean.url + "?x-oss-process=video/snapshot,m_fast,t_1000"
        val cover = if (bean.coverImage.isNotBlank()) {
            bean.coverImage
        } else {
            defCover
        }
        Glide.with(this).load(cover).into(jz_video.posterImageView)
        jz_video.startVideo()
    }



    override fun onDestroy() {
        super.onDestroy()
        // Releases every Jzvd player once the activity goes away.
        Jzvd.releaseAllVideos()
    }

    override fun onPause() {
        super.onPause()
        //注销监听
        mSensorManager?.unregisterListener(mSensorEventListener)
        // Clears all saved playback positions, then pauses playback. goOnPlayOnResume continues
        // it.
        JZUtils.clearSavedProgress(this,null)
        Jzvd.goOnPlayOnPause()
    }

    override fun onResume() {
        super.onResume()
        if (mSensorManager != null) {
            val sensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            if (sensor != null) {
                mSensorManager!!.registerListener(
                    mSensorEventListener, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
            }
        }
        Jzvd.goOnPlayOnResume()
    }

}
