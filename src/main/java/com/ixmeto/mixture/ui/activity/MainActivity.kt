/*
 * MainActivity hosts a five-tab bottom navigation. getSetting builds the tab descriptors with
 * state-list icons and fills fragmentList in the same order. initBottom wires those tabs to a
 * horizontal RecyclerView, and switchTab and showFirstFragment show the matching fragment in one
 * container. initData sets up debug tooling, token injection for web pages and a network resource
 * request, while initListener subscribes to LiveDataBus channels for app update checks and unread
 * badges. Back presses first close the image browser, then need a second press within a time
 * window to exit. The activity also supplies the Flutter splash screen from manifest metadata and
 * installs a downloaded APK when a new intent asks for it.
 */
package com.ixmeto.mixture.ui.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.AppUtils
import com.example.lib_app_debug_log.core.XsDebugPlugin
import com.example.lib_app_debug_log.other.Env
import com.google.gson.Gson
import com.idlefish.flutterboost.containers.FlutterFragment
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.talderex.lib_offline_res_match.core.util.OfflineUpdateHttpUtil
import com.talderex.lib_offline_res_match.core.util.ResUpdatePromptPopUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.page.ImageBrowserDelegate
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import com.braranor.web_container.util.ActivityStackUtil
import com.braranor.web_container.view.MyViewPagerFixed
import com.ixmeto.FloatingServiceUtil
import com.ixmeto.commlib.consts.SpConst
import com.ixmeto.container.R
import com.ixmeto.mixture.ui.view.navigation.BottomAdapter
import com.ixmeto.mixture.ui.view.navigation.TabTitle
import com.ixmeto.mixture.util.UserInfoHandler
import com.ixmeto.mixture.version.AppVersionCheckUtil

import io.flutter.embedding.android.DrawableSplashScreen
import io.flutter.embedding.android.SplashScreen
import io.flutter.embedding.android.SplashScreenProvider

import java.io.File

class MainActivity : BaseActivity(), SplashScreenProvider {

    /**
     * Selects the alternate icon set in getSetting when equal to 1; it is read only once, when the
     * adapter is first built.
     */
    private var navigatorMode = 0
    /**
     * Filled only as a side effect of getSetting, in tab order, so each index matches the adapter
     * position passed to switchTab.
     */
    private val fragmentList: MutableList<Fragment> = ArrayList()
    private val fragmentLayoutId = R.id.fragment_stub
    /**
     * Time of the last back press that showed the exit toast; it starts at 0.
     */
    private var time: Long = 0

    /**
     * Keeps showFirstFragment from showing the first tab more than once.
     */
    private var showed: Boolean = false

    override fun getLayoutId() = R.layout.flutter_fragment_page

    private fun setNoTitle() {
    }

    /**
     * Building the adapter calls getSetting, which fills fragmentList, so the adapter must be
     * touched before any fragmentList index is read.
     */
    private val adapter by lazy {
        BottomAdapter(this, getSetting())
    }

    //返回逻辑元素
    private val toastView by lazy {
        LayoutInflater.from(ContextDep.context()).inflate(R.layout.toast_custom_main, null)
    }

    /**
     * The views are looked up on first use, so the delegate is first created by a back press or by
     * showImageBrowser, after the layout is set.
     */
    private val imageBrowserDelegate by lazy {
        ImageBrowserDelegate(
            findViewById<MyViewPagerFixed>(com.ixmeto.xsyx_enterprise_intelligence.R.id.view_pager),
            findViewById<TextView>(R.id.tv_tag),
            findViewById<ConstraintLayout>(R.id.cl_img_browner),
            this
        )
    }

    override fun initData() {
        checkOnlineDebugMode()
        if (SPUtils.getInstance().getBoolean("show_log_float")) {
            FloatingServiceUtil.startFloatingButtonService()
        }
        // Env 2 maps to RELEASE in initXsDebugPlugin; for any other env, web pages get a token
        // supplier that joins type and token with a space, e.g. type "T" and token "x" give "T x".
        if (SPUtils.getInstance("BaseUrl").getInt("env") != 2) {
            WebPageFragment.setTokenAction {
                UserInfoHandler.get().tokenType + " " + UserInfoHandler.get().token
            }
        }
        ResUpdateController.requestNetRes()
    }

    // 弹唯一窗是否初始化过
    private var initedPop = false

    override fun initListener() {
        ResUpdatePromptPopUtil.observePrompt(this)
        // The update check runs at most once per activity, and only once a token and an update URL
        // both exist. initedPop is set only after the call, so a message that arrives while the
        // URL is empty is ignored and a later message can retry.
        LiveDataBus.get().getDefaultChannel("tryToUpdateApp")
            .observe(this) {
                Log.d(
                    "CHECK_NEW_VERSION",
                    "首页收到消息 token是否为空 ${TextUtils.isEmpty(UserInfoHandler.get().token)} 标志位initedPop:${initedPop}"
                )
                // 未登录前，过滤掉
                if (TextUtils.isEmpty(UserInfoHandler.get().token) || initedPop) {
                    return@observe
                }
                val updateUrl = SPUtils.getInstance("BaseUrl").getString("updateUrl")
                if (TextUtils.isEmpty(updateUrl)) {
                    return@observe
                }
                AppVersionCheckUtil.checkNewVersionOnAppStart(updateUrl.toString())
                initedPop = true
            }
        LiveDataBus.get().getDefaultChannel("syncUnreadMessageCount").observe(this) {
            // A missing or non-numeric "count" throws inside the try and leaves the count at 0;
            // index 2 is the third tab, the Flutter message tab.
            val data = it as Map<String, String>
            var messageCount = 0
            try {
                messageCount = data["count"]!!.toInt()
            } catch (e: Exception) {
            }
            Log.d("messageCountSync", "$messageCount")
            // 更新RecyclerView中特定Item的未读数量
            adapter.refreshUnReadCount(2, messageCount)
        }
    }

    override fun initView() {
        setNoTitle()
        // initBottom must run first: it creates the adapter and so fills fragmentList, which
        // showFirstFragment checks for size.
        initBottom()
        showFirstFragment()
        findViewById<View>(R.id.iv_post_msg).setOnClickListener {
            //发布信息
            val url = URL_COMMUNITY + "/#/addRelease"
            PageRouter.openPageByUrl(
                "sample://nativePage",
                PageRouter.generateParamMap(
                    NativePageRegister.PrePageName.NATIVE_WEB_VIEW.name,
                    NativeWebViewBean("发布内容", url, WebPageStyle.FULL_SCREEN.value)
                )
            )
            // Sets the slide-in animation for the page that PageRouter just opened.
            overridePendingTransition(R.anim.in_from_bottom, R.anim.out_from_top)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        XsDebugPlugin.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (imageBrowserDelegate.hide()) {
                return true
            }
            // A press outside the window shows the toast, records the time and consumes the event;
            // a press inside it falls through to the default handling. Example: with a window of
            // 2000 ms, a press at 10000 shows the toast, and a press at 11500 gives 1500, which is
            // not greater, so super handles it.
            return if (System.currentTimeMillis() - time > SpConst.DOUBLE_BACK_EXIT_TIME) {
                ToastUtils.make().show(toastView)
                time = System.currentTimeMillis()
                true
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    private fun checkOnlineDebugMode() {
        initXsDebugPlugin()
        // Passes the first activity on the stack, plus the injected gray parameters as JSON, or an
        // empty string when no injector is set.
        XsDebugPlugin.checkOnlineDebugMode(ActivityStackUtil.currentStack[0], OfflineUpdateHttpUtil.injectGrayParamFunc?.let { Gson().toJson(it.invoke()) }?: "", {  }, leftText = "关闭")
    }

    // 初始化 Xs 弹框
    private fun initXsDebugPlugin() {
        // Env 2 selects RELEASE; every other stored value selects UAT.
        val environment = when(SPUtils.getInstance("BaseUrl").getInt("env")) {
            2 -> Env.RELEASE
            else -> Env.UAT
        }
        XsDebugPlugin.init(environment, UserInfoHandler.get().phone, UserInfoHandler.get().deviceId, application)
    }

    /**
     * Each getter reads "webpage" again on every access, but the tab fragments capture these URLs
     * only once, when getSetting runs.
     */
    val URL_HOME
        get() = SPUtils.getInstance("BaseUrl").getString("webpage", "") + "/homepage"
    val URL_ADDRESS
        get() = SPUtils.getInstance("BaseUrl").getString("webpage", "") + "/testoth/#/address"

    val URL_COMMUNITY
        get() = SPUtils.getInstance("BaseUrl").getString("webpage", "") + "/testcom"

    val URL_MINE
        get() = SPUtils.getInstance("BaseUrl").getString("webpage", "") + "/html-ume-mine"

    /**
     * Tabs are, in order, home, community, message (Flutter), contact and mine; each icon array
     * holds the normal icon, then the selected one.
     */
    private fun getSetting(): List<TabTitle> {
        val list: MutableList<TabTitle> = ArrayList()

        var array_home = arrayOf(R.mipmap.home, R.mipmap.home_selected)
        var array_comm = arrayOf(R.mipmap.community, R.mipmap.community_selected)
        var array_info = arrayOf(R.mipmap.message, R.mipmap.message_selected)
        var array_mobi = arrayOf(R.mipmap.contacts, R.mipmap.contacts_selected)
        var array_mine = arrayOf(R.mipmap.mine, R.mipmap.mine_selected)

        if (navigatorMode == 1) {
            array_home = arrayOf(R.mipmap.home_year, R.mipmap.home_selected)
            array_comm = arrayOf(R.mipmap.community_year, R.mipmap.comm_selected_year)
            array_info = arrayOf(R.mipmap.message_year, R.mipmap.comm_selected_year)
            array_mobi = arrayOf(R.mipmap.contacts_year, R.mipmap.comm_selected_year)
            array_mine = arrayOf(R.mipmap.mine_year, R.mipmap.comm_selected_year)
        }

        var fragment = WebPageFragment(URL_HOME, WebPageStyle.FULL_SCREEN.value)
        list.add(TabTitle(R.string.tag_name_home, R.color.main_tab_text_selector, getStateListDrawable(array_home[0], array_home[1]), fragment, 0))
        fragment = WebPageFragment(URL_COMMUNITY, WebPageStyle.FULL_SCREEN.value)
        list.add(TabTitle(R.string.tag_name_community, R.color.main_tab_text_selector, getStateListDrawable(array_comm[0], array_comm[1]), fragment, 0))
        // withNewEngine gives this tab its own Flutter engine, routed to "tab/message".
        val flutterFragment = FlutterFragment.withNewEngine().url("tab/message").params(mapOf("" to "")).build<FlutterFragment>()
        list.add(TabTitle(R.string.tag_name_message, R.color.main_tab_text_selector, getStateListDrawable(array_info[0], array_info[1]), flutterFragment, 0))
        fragment = WebPageFragment(URL_ADDRESS, WebPageStyle.FULL_SCREEN.value)
        list.add(TabTitle(R.string.tag_name_contact, R.color.main_tab_text_selector, getStateListDrawable(array_mobi[0], array_mobi[1]), fragment, 0))
        fragment = WebPageFragment(URL_MINE, WebPageStyle.FULL_SCREEN.value)
        list.add(TabTitle(R.string.tag_name_mine, R.color.main_tab_text_selector, getStateListDrawable(array_mine[0], array_mine[1]), fragment, 0))

        for (tabTitle in list) {
            // A tab without a fragment gets a blank WebPageFragment, so fragmentList indices stay
            // aligned with the tab positions.
            fragmentList.add(tabTitle.fragment ?: WebPageFragment())
        }
        return list
    }

    private fun getStateListDrawable(mNormalImgId: Int, mSelectedImgId: Int): StateListDrawable {
        val mStateListDrawable = StateListDrawable()
        // The selected state must be added first, because the empty state set added after it
        // matches every state and would otherwise always win.
        mStateListDrawable.addState(
            intArrayOf(android.R.attr.state_selected),
            ContextCompat.getDrawable(this, mSelectedImgId)
        )
        mStateListDrawable.addState(
            intArrayOf(),
            ContextCompat.getDrawable(
                this,
                mNormalImgId
            )
        )
        return mStateListDrawable
    }

    private fun initBottom() {
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        val recyclerView = findViewById<RecyclerView>(R.id.rv_bottom)
        recyclerView.layoutManager = mLayoutManager

        adapter.setOnItemClickListener(object : BottomAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                switchTab(position)
            }
        })
        recyclerView.adapter = adapter
    }

    /**
     * A null index falls back to 0, the home tab.
     */
    fun switchTab(index: Int?) {
        adapter.setSelection(index?: 0)
        showFragment(fragmentList[index?: 0], fragmentLayoutId)
    }

    private fun showFirstFragment() {
        // Guards against an empty list when the adapter has not been built yet.
        if (fragmentList.size > 0 && !showed) {
            showFragment(fragmentList[0], fragmentLayoutId)
            showed = true
        }
    }

    override fun showImageBrowser(position: Int, images: MutableList<String>) {
        imageBrowserDelegate.show(position, images)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        if (intent.extras == null) {
            return
        }
        // The toast appears before the file check, so it shows even when nothing is installed.
        if (intent.extras!!.getBoolean("Installapk", false)) {
            //文件路径
            val savePath = intent.extras!!.getString("savePath")
            ToastUtils.showLong("下载成功，准备安装...")
            val file = File(savePath)
            //执行自动安装apk
            if (file.exists()) {
                AppUtils.installApp(file)
            }
        }
    }

    override fun provideSplashScreen(): SplashScreen? {
        return getSplashScreenFromManifest()?.let {
            // Shows the manifest drawable centered, with a 500 ms fade duration.
            DrawableSplashScreen(it, ImageView.ScaleType.CENTER, 500)
        }
    }

    private fun getSplashScreenFromManifest(): Drawable? {
        try {
            // Reads this activity's own metadata; a NameNotFoundException is swallowed and leads
            // to a null result.
            val activityInfo = packageManager.getActivityInfo(
                componentName,
                PackageManager.GET_META_DATA or PackageManager.GET_ACTIVITIES
            )
            val bundle = activityInfo.metaData
            // A null bundle yields null, so no drawable is loaded and the function returns null.
            val splashScreenId = bundle?.getInt(SPLASH_SCREEN_META_DATA_KEY)
            splashScreenId?.let {
                // Above LOLLIPOP, the themed overload resolves theme attributes in the drawable;
                // older versions use the unthemed call.
                return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    this.resources.getDrawable(splashScreenId, this.theme)
                } else {
                    this.resources.getDrawable(splashScreenId)
                }
            }

        } catch (_: PackageManager.NameNotFoundException) {
            // Thrown if our own activity info cannot be read.
        }
        return null
    }

    companion object {
        /**
         * The metadata key under which the manifest stores the splash drawable resource id.
         */
        const val SPLASH_SCREEN_META_DATA_KEY =
            "io.flutter.embedding.android.SplashScreenDrawable"
    }

}
