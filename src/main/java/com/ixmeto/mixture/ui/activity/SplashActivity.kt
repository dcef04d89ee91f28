/*
 * Runs the launch screen. On a first launch it shows a three-image guide pager and a privacy
 * dialog. Otherwise it registers startup work at once. When startup work completes, or when any
 * event arrives on "splash_page_next", doNext runs. doNext opens either the login page or the
 * Flutter page and then finishes. The first-launch flag stays true for the whole session, because
 * it is only cleared in onStop. From the guide, the app moves on only when the Flutter environment
 * is synced and the last page is selected.
 */
package com.ixmeto.mixture.ui.activity

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.gyf.immersionbar.ImmersionBar

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.talderex.lib_offline_res_match.core.controller.StartUpEventController
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.router.PageRouter
import com.ixmeto.container.R
import com.ixmeto.mixture.comm.AppApplication
import com.ixmeto.mixture.ui.view.CustomMessageDialog
import com.ixmeto.mixture.util.UserInfoHandler

class SplashActivity : BaseActivity() {

    private val imgList = listOf(
        R.mipmap.use_guide_01,
        R.mipmap.use_guide_02,
        R.mipmap.use_guide_03
    )

    /**
     * -1 means no page has been selected yet; onPageSelected keeps it updated, and doNext compares
     * it to the last index, which is 2 for three images.
     */
    private var mCurrentIndex = -1

    private val view_pager by lazy { findViewById<ViewPager2>(R.id.view_pager) }


    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initData() {

    }

    override fun initListener() {

        // Any post on this channel leads to the same navigation as startup completion, so it goes
        // through the same pager and sync checks in doNext.
        LiveDataBus.get().getAliveOwnerChannel("splash_page_next").observe(this, Observer {
            doNext()
        })
    }

    override fun initView() {
        setStateBar()
        // 隐藏viewpager
        view_pager.visibility = View.GONE

        if (judgeFirstLaunch()) { //如果是APP第一次启动
            initViewpager()
            showPrivacyWindow()
            // 首次启动: Flutter 环境同步完成 (syncBaseURL 发出 tryToUpdateApp) 后再执行离线包启动流程
            LiveDataBus.get().getDefaultChannel<Any?>("tryToUpdateApp").observe(this) { doReg() }
        } else {
            doReg()
        }
    }

    private fun doReg() {

        // On a first launch doReg is reached only through "tryToUpdateApp"; if the sync flag is
        // still false, it returns without registering, and a later event of that kind calls it
        // again.
        if (judgeFirstLaunch() && !AppApplication.ifFlutterEnvParamSynced) {
            return
        }

        StartUpEventController.regOnStartup {
            doNext()
        }
    }


    /**
     * 进行跳转的动作，真正的跳转操作
     */
    private fun doNext() {

        // While the guide is showing, leaving needs both a synced environment and the last page.
        // For example, if startup completes while mCurrentIndex is 0, nothing happens, and tapping
        // the third image calls doNext again.
        if (view_pager.visibility == View.VISIBLE) {
            Log.d("OfflinePackageUtilTag", "由于是第一次打开app，所以不进行跳转，等待用户自己点击引导页最后一页")

            if (!AppApplication.ifFlutterEnvParamSynced) {
                ToastUtils.showShort("等待Flutter环境同步完毕...")
                return
            } else {
                Log.d("OfflinePackageUtilTag", "Flutter环境同步已完毕")
            }
            if (mCurrentIndex == imgList.size - 1) {
                next()
            }
        } else {
            next()
        }
    }

    private class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBanner: ImageView

        init {
            this.ivBanner = itemView.findViewById(R.id.iv_banner)
        }
    }

    /**
     * 初始化Viewpager
     */
    private fun initViewpager() {
        view_pager.visibility = View.VISIBLE
        view_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                mCurrentIndex = position
            }
        })

        view_pager.adapter = object : RecyclerView.Adapter<MyViewHolder>() {

            override fun getItemCount(): Int {
                return imgList.size
            }

            override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
                holder.ivBanner.setImageResource(imgList.get(position))

                // View holders are reused, so the listener is reset first; otherwise a holder
                // bound earlier to the last page would keep navigating from another page.
                holder.ivBanner.setOnClickListener(null)

                if (position == imgList.size - 1) {
                    holder.ivBanner.setOnClickListener {
                        doNext()
                    }
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
                return MyViewHolder(
                    layoutInflater
                        .inflate(R.layout.adapter_splash, parent, false)
                )
            }
        }
    }

    /**
     * 跳转到其他页面
     */
    private fun next() {
        // Without a refresh token the stored user info is cleared, so the token check below finds
        // it empty and routes to login.
        if (TextUtils.isEmpty(UserInfoHandler.get().refresh_token)) {
            UserInfoHandler.clear()
        }
        // A first launch always goes to login, even if a token is stored.
        if (judgeFirstLaunch() || TextUtils.isEmpty(UserInfoHandler.get().token)) {
            //跳转到登录页
            PageRouter.openPageByUrl("author/login", emptyMap())
        } else {
            //跳转到Flutter页面
            PageRouter.openPageByUrl("sample://flutterFragmentPage", emptyMap())
        }
        finish()
        //取消自带的动画
        overridePendingTransition(0, 0)
    }

    /**
     * 设置状态栏样式
     */
    private fun setStateBar() {
        ImmersionBar.with(this).statusBarColor(R.color.transparent).fitsSystemWindows(false).statusBarDarkFont(true).autoDarkModeEnable(true).init()
    }


    /**
     * APP首次启动的时候展示隐私政策
     *
     * 1、不同意则无法使用该应用
     * 2、同意则无须再次展示该页面
     */
    private fun showPrivacyWindow() {
        val window = LayoutInflater.from(this).inflate(R.layout.dialog_app_fist_launch_window, null, false)
        val tv = window.findViewById<TextView>(R.id.tv_change_log)
        tv.setMovementMethod(ScrollingMovementMethod.getInstance())
        val privacyText = getString(R.string.privacy_text)
        tv.text = privacyText.trim()
        val dialog = CustomMessageDialog(this, window, R.style.CommDialog)

        // Refusing records false, so onStop keeps the first-launch flag; the exit is delayed 2000
        // ms so the toast can be seen.
        window.findViewById<TextView>(R.id.tv_disagree).setOnClickListener {
            dialog.dismiss()

            SPUtils.getInstance().put("ume_app_agree_privacy_key", false)

            ToastUtils.showLong("同意隐私协议才能使用${AppUtils.getAppName()}，应用即将退出...")
            Handler(Looper.getMainLooper()).postDelayed({ AppUtils.exitApp() }, 2000)
        }

        window.findViewById<TextView>(R.id.tv_right).setOnClickListener {
            dialog.dismiss()

            SPUtils.getInstance().put("ume_app_agree_privacy_key", true)
        }
        // Not cancelable, so only the two buttons can close it.
        dialog.setCancelable(false)
        dialog.show()
    }

    override fun onStop() {
        super.onStop()

        // The first-launch flag is cleared only after agreement; leaving without agreeing shows
        // the guide and dialog again on the next start.
        if (SPUtils.getInstance().getBoolean("ume_app_agree_privacy_key", false)) {
            SPUtils.getInstance().put("ume_app_first_launch_key", false)
        }
    }

    companion object {
        /**
         * An absent key defaults to true, so a fresh install counts as a first launch.
         */
        fun judgeFirstLaunch(): Boolean {
            return (SPUtils.getInstance().getBoolean("ume_app_first_launch_key", true))
        }
    }
}
