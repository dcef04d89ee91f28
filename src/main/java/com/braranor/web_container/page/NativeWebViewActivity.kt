/*
 * Hosts one web page fragment in a screen opened either with jump parameters or with a scanned
 * URL, and sends the back key through a fixed chain of handlers. readIntent builds the fragment
 * from the launch extras and stores the status-bar and back settings that onResume and onBack read
 * later. onBack tries the image browser first, then the double-press exit, then the page's own
 * blocking, then the fragment's history, and only then finishes. completePages runs after
 * finishing: it closes route pages and opens the splash screen when the main screen is not in the
 * stack.
 */
package com.braranor.web_container.page

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.gyf.immersionbar.ImmersionBar
import com.braranor.web_container.R

import com.blankj.utilcode.util.ToastUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.core.ContainerLogPrintHelper
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.util.ActivityStackUtil
import com.braranor.web_container.view.MyViewPagerFixed

class NativeWebViewActivity : BaseActivity() {
    companion object {
        /**
         * Only read here: completePages does nothing while this stays 0.
         */
        var appStartupRecord: Int = 0
    }

    /**
     * Set only by addWebFragment, and left uninitialized when readIntent returns early.
     */
    lateinit var webPageFragment : WebPageFragment
        private set

    /**
     * Set in both branches of readIntent; the scan branch stores an empty string when the extra is
     * missing.
     */
    lateinit var url: String
    /**
     * Time in ms of the last exit-hint toast; it starts at 0, so the first back press always shows
     * the toast.
     */
    private var time: Long = 0
    /**
     * When true, back never closes the page (an open image browser aside): a first press shows the
     * hint, and a second press within 1000 ms exits the app.
     */
    private var disablePopGesture = false
    /**
     * Lazy so the views are looked up on first use, after the layout is set; onBack and
     * showImageBrowser share this one instance.
     */
    private val imageBrowserDelegate: ImageBrowserDelegate by lazy {
        ImageBrowserDelegate(
            findViewById<MyViewPagerFixed>(R.id.view_pager),
            findViewById<TextView>(R.id.tv_tag),
            findViewById<ConstraintLayout>(R.id.cl_img_browner),
            this
        )
    }

    /**
     * Taken from the jump parameters and applied on every onResume; the scan path leaves it true.
     */
    private var statueBarDark = true
    /**
     * Inflated once without a parent and reused for every exit-hint toast.
     */
    private val toastView: View by lazy {
        LayoutInflater.from(ContextDep.context()).inflate(R.layout.toast_custom_main,null)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_native_webview
    }

    override fun initView() {
        // 状态栏透明
        var bar = ImmersionBar.with(this)
        bar.statusBarColor(R.color.transparent)
        bar.statusBarDarkFont(true)
        bar.init()
    }

    private fun addWebFragment(url: String?, type: Int, htmlContent : String? = "") {
        // Only a null url becomes about:blank; an empty string from the scan path is passed on
        // unchanged.
        this.webPageFragment =  WebPageFragment(url ?: "about:blank", type, htmlContent)
        showFragment(webPageFragment, R.id.fl_frag)
    }

    override fun initData() {
        readIntent()
    }

    override fun initListener() { }

    private fun readIntent() {
        // With no extras, url stays uninitialized.
        val extras = intent.getExtras() ?: return
        val jumpParams = extras.getString("jumpParams")

        if(jumpParams != null) {
            // An unparsable jumpParams returns here before any field is set, so the status-bar and
            // back defaults stay in place.
            val nativeWebViewBean = NativeWebViewBean.parse(jumpParams) ?: return
            this.statueBarDark = nativeWebViewBean.statueBarDark
            this.disablePopGesture = nativeWebViewBean.disablePopGesture
            this.url = nativeWebViewBean.url
            addWebFragment(nativeWebViewBean.url, nativeWebViewBean.style, nativeWebViewBean.htmlContent)
        } else {
            // A scanned URL always gets the navigation style and keeps the default status-bar and
            // back settings.
            url = extras.getString("urlFromScanActivity") ?: ""
            addWebFragment(url, WebPageStyle.NAVIGATION.value)
        }
    }

    /**
     * 关闭推送路由页，栈中没有主页面时启动闪屏页
     */
    fun completePages(tag : String) {
        if(appStartupRecord==0) return

        ContainerLogPrintHelper.d("completePages","tag:->$tag")

        val currentStack = ActivityStackUtil.currentStack

        val mainActivityClz = PageConfig.getMainActivityClz()
        val splashActivityClz = PageConfig.getSplashActivity()

        // Both classes must be registered in PageConfig, even though only the splash class is ever
        // launched.
        if(mainActivityClz == null) return
        if(splashActivityClz == null) return

        var stackContainMain = false
        // Every route activity found in the stack is finished with no animation, and the walk goes
        // on after the main activity is found.
        for(activity in currentStack) {
            ContainerLogPrintHelper.d("completePages","当前-"+activity::class.java.name+" -- 对比目标 ${mainActivityClz.name}")

            // Class names are compared, so a subclass of the main activity does not count as a
            // match.
            if(activity::class.java.name == mainActivityClz.name) {
                stackContainMain = true
            } else {
                if(activity::class.java.name == "com.ixmeto.xs_push_plugin.route.RouteActivity") {
                    activity.finish()
                    activity.overridePendingTransition(0, 0)
                }
            }
        }
        // Example: if the stack holds only the route page and this screen, no main activity is
        // found, so the splash screen is started from here.
        if(!stackContainMain) {
            ContainerLogPrintHelper.d("completePages","不包含mainActivity, 启动SplashActivity")
            startActivity(Intent(this, splashActivityClz))
            this.overridePendingTransition(0, 0)
        } else {
            ContainerLogPrintHelper.d("completePages","包含mainActivity, 无需打开SplashActivity")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_webview)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // onBack always returns true, so the back key never reaches the default handler.
            return onBack()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBack(): Boolean {
        // An open image browser takes the press first, and hiding it consumes the event.
        if(imageBrowserDelegate.hide()) return true
        if(disablePopGesture) {
            // Example: a press at 5000 ms shows the hint and stores 5000; a second press at 5800
            // ms exits, while one at 6200 ms shows the hint again.
            if(System.currentTimeMillis() - time > 1000) {
                ToastUtils.make().show(toastView);
                time = System.currentTimeMillis();
            } else {
                com.blankj.utilcode.util.AppUtils.exitApp()
            }
            return true;
        }
        ContainerLogPrintHelper.d("isBlockTag","isBlock->${isBlock} \n 如果是true，back事件交由H5自行处理,否则直接finish")
        // When the page has asked to block back, the press is handed to it through the stored
        // callback id and this screen stays open.
        if(isBlock) {
            webPageFragment.javaCallJsCallback(blockCallbackId)
        } else {
            // No fragment is made when the intent has no extras or its jumpParams do not parse.
            if(::webPageFragment.isInitialized && webPageFragment.onBack()) return true
            // Reached only when the fragment has no page to go back to, or was never made.
            finish()
            completePages("onBack")
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        val bar = ImmersionBar.with(this)
        bar.statusBarColor(R.color.transparent)
        // Reapplied on every resume with the launch setting, whereas initView always uses a dark
        // font.
        bar.statusBarDarkFont(this.statueBarDark)
        bar.init()
    }

    override fun showImageBrowser(position: Int, images: MutableList<String>) {
        // Uses the same delegate that onBack hides on the next back press.
        imageBrowserDelegate.show(position, images)
    }

}
