/*
 * Runs an Android service that draws a debug log overlay above other apps: a small draggable
 * bubble that, when tapped, is swapped for a full-screen panel listing log entries, with buttons
 * to pick an exact or system log source, fetch or clear logs, and filter entries by tag substring.
 * Entries arrive through the companion's updateLog, which posts a Message to a main-looper
 * Handler; its callback appends to the full list and reapplies the current filter into the
 * displayed list that the RecyclerView adapter reads. The lists, filter, mode, adapter and
 * RecyclerView live in the companion, so static entry points and the service instance share them.
 * The adapter and RecyclerView are set when the panel is shown and nulled in onDestroy. onCreate
 * must configure both window layout params before onStartCommand adds the bubble.
 */
package com.talderex.lib_offline_res_match.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.talderex.lib_offline_res_match.R
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.util.LogOutputUtil
import com.talderex.lib_offline_res_match.util.ThreadPool
import java.io.File

@SuppressLint("InflateParams")
internal class FloatingLogService : Service() {

    private val windowManager by lazy { getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    /**
     * Inflated with a null parent because the view is added straight to the WindowManager. Being
     * lazy, the same instance is reused on every swap, which the isAttachedToWindow checks rely
     * on.
     */
    private val rootBig by lazy { LayoutInflater.from(applicationContext).inflate(R.layout.float_big, null, false) }
    private val rootSmall by lazy { LayoutInflater.from(applicationContext).inflate(R.layout.float_small, null, false) }

    private val layoutParamsBig by lazy { WindowManager.LayoutParams() }
    /**
     * Kept as a field because the drag listener mutates its x and y, so the bubble reappears where
     * it was last dragged after the panel closes.
     */
    private val layoutParamsSmall by lazy { WindowManager.LayoutParams() }

    /**
     * Buttons whose backgrounds switchFilterChecked toggles. It is cleared and refilled on every
     * showBigLayout call.
     */
    private val filterBtns = mutableListOf<View>()
    private val modeBtns = mutableListOf<View>()

    /**
     * Empties both the full and displayed lists, so later filtering starts from nothing until new
     * entries arrive through updateLog.
     */
    private fun clearCache() {
        logDataList.clear()
        logDataListAll.clear()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Deletes the temp file of whatever mode is current. The mode buttons call this before
     * assigning the new mode, so it is the file of the mode being left that is removed. The result
     * of delete is ignored.
     */
    private fun clearLogTempFile() = if (mode == Mode.EXACT) {
        File(OfflinePkgSaveSpUtil.exactLogSavePath).delete()
    } else {
        File(OfflinePkgSaveSpUtil.systemLogSavePath).delete()
    }

    /**
     * Full-screen overlay. TYPE_APPLICATION_OVERLAY is needed from Android O onward for app
     * overlays. Because only FLAG_NOT_TOUCH_MODAL is set, the window can take focus, so the tag
     * EditText can receive keyboard input.
     */
    private fun initBigLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) layoutParamsBig.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else layoutParamsBig.type = WindowManager.LayoutParams.TYPE_PHONE
        layoutParamsBig.format = PixelFormat.RGBA_8888
        layoutParamsBig.gravity = Gravity.LEFT or Gravity.TOP
        layoutParamsBig.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        layoutParamsBig.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParamsBig.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParamsBig.x = 0
        layoutParamsBig.y = 0
    }

    /**
     * The adapter is built over logDataList itself, so later in-place changes to that list show
     * after a notify. Storing the RecyclerView in the companion lets the static filter and
     * callback scroll it.
     */
    private fun initRv(mRvLogs: RecyclerView) {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mRvLogs.layoutManager = linearLayoutManager

        adapter = LogListAdapter(logDataList, applicationContext)
        mRvLogs.adapter = adapter
        mRvLogs.scrollToPosition(logDataList.size - 1)
        Companion.mRvLogs = mRvLogs
    }

    /**
     * Unlike the panel, the bubble is not focusable, so keys go to the app underneath. It starts
     * at the left edge, 300 px above the screen bottom; on a 2000 px high screen y is 1700.
     */
    private fun initSmallLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) layoutParamsSmall.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else layoutParamsSmall.type = WindowManager.LayoutParams.TYPE_PHONE
        layoutParamsSmall.format = PixelFormat.RGBA_8888
        layoutParamsSmall.gravity = Gravity.LEFT or Gravity.TOP
        layoutParamsSmall.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        layoutParamsSmall.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParamsSmall.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParamsSmall.x = 0
        layoutParamsSmall.y = ScreenUtils.getScreenHeight() - 300
    }

    private fun showBigLayout() {
        val btnExact = rootBig.findViewById<View>(R.id.btn_exact)
        val btnSystem = rootBig.findViewById<View>(R.id.btn_system)
        modeBtns.add(btnExact)
        modeBtns.add(btnSystem)
        // Highlights the pressed button, deletes the old mode's temp file, then switches the mode
        // used by the next fetch.
        btnExact.setOnClickListener {
            switchModeChecked(it)
            clearLogTempFile()
            mode = Mode.EXACT
        }
        btnSystem.setOnClickListener {
            switchModeChecked(it)
            clearLogTempFile()
            mode = Mode.SYSTEM
        }
        val tvClose = rootBig.findViewById<View>(R.id.tv_close)
        val mRvLogs = rootBig.findViewById<RecyclerView>(R.id.rv_logs)
        val btnLogcat = rootBig.findViewById<View>(R.id.btn_logcat)
        val btnLogcatClear = rootBig.findViewById<View>(R.id.btn_logcat_clear)
        val etTag = rootBig.findViewById<EditText>(R.id.et_tag)
        val btnConfirm = rootBig.findViewById<View>(R.id.btn_confirm)
        // Cleared first so that reopening the panel does not accumulate button references.
        filterBtns.clear()
        val btnRouter = rootBig.findViewById<View>(R.id.btn_router)
        val btnPush = rootBig.findViewById<View>(R.id.btn_push)
        val btnAll = rootBig.findViewById<View>(R.id.btn_all)
        val btnCssJs = rootBig.findViewById<View>(R.id.btn_css_js)
        val btnImg = rootBig.findViewById<View>(R.id.btn_img)
        val btnImgDownload = rootBig.findViewById<View>(R.id.btn_img_download)
        val btnJsJava = rootBig.findViewById<View>(R.id.btn_js_java)
        val btnFlutter = rootBig.findViewById<View>(R.id.btn_flutter)
        val btnOffline = rootBig.findViewById<View>(R.id.btn_offline)
        filterBtns.add(btnRouter)
        filterBtns.add(btnAll)
        filterBtns.add(btnCssJs)
        filterBtns.add(btnImg)
        filterBtns.add(btnImgDownload)
        filterBtns.add(btnJsJava)
        filterBtns.add(btnPush)
        filterBtns.add(btnFlutter)
        filterBtns.add(btnConfirm)
        filterBtns.add(btnOffline)
        // Hides the keyboard opened by the tag field before filtering on a fixed tag.
        btnOffline.setOnClickListener {
            switchFilterChecked(it)
            KeyboardUtils.hideSoftInput(etTag)
            filterLogByTag("OfflinePackageUtilTag")
        }
        // Filters by the typed text. Empty text shows every entry, because filterLogByTag treats
        // an empty tag as no filter.
        btnConfirm.setOnClickListener {
            switchFilterChecked(it)
            KeyboardUtils.hideSoftInput(etTag)
            filterLogByTag(etTag.text.toString())
        }
        // Clears both the in-memory entries and the current mode's temp file.
        btnLogcatClear.setOnClickListener {
            clearCache()
            clearLogTempFile()
        }
        // Clears the in-memory lists, then runs the fetch for the current mode off the main
        // thread. If getInstance returns null, the safe call skips the fetch.
        btnLogcat.setOnClickListener {
            clearCache()
            ThreadPool.getInstance()?.execute { if (mode == Mode.EXACT) LogOutputUtil.fetchExactLog() else LogOutputUtil.fetchSystemLog() }
        }

        btnJsJava.setOnClickListener {
            switchFilterChecked(it)
            filterLogByTag("webPageFragmentTag")
        }
        btnImgDownload.setOnClickListener {
            switchFilterChecked(it)
            filterLogByTag("imageFormat")
        }
        btnImg.setOnClickListener {
            switchFilterChecked(it)
            filterLogByTag("findCachedImgTag")
        }
        btnCssJs.setOnClickListener {
            switchFilterChecked(it)
            filterLogByTag("shouldInterceptRequest")
        }
        // An empty tag copies every entry into the displayed list.
        btnAll.setOnClickListener {
            switchFilterChecked(it)
            filterLogByTag("")
        }
        btnRouter.setOnClickListener {
            switchFilterChecked(it)
            filterLogByTag("openPageByUrlTag")
        }
        btnPush.setOnClickListener {
            switchFilterChecked(it)
            filterLogByTag("XS_PUSH_TAG")
        }
        btnFlutter.setOnClickListener {
            switchFilterChecked(it)
            filterLogByTag("flutter")
        }
        //RecyclerView初始化
        initRv(mRvLogs!!)
        //加入主窗口
        if (!rootBig.isAttachedToWindow) {
            // The panel is added only if it is not already attached. Close removes it at once and
            // re-adds the bubble with its kept position.
            windowManager.addView(rootBig, layoutParamsBig)
            //关闭按钮监听器，切换回小悬浮窗
            tvClose.setOnClickListener {
                windowManager.removeViewImmediate(rootBig)
                windowManager.addView(rootSmall, layoutParamsSmall)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showFloatingWindow() {
        // The overlay permission API exists only from Android 6.0, so older versions get a toast
        // and no window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ToastUtils.showShort("系统版本小于6.0，无法使用悬浮窗日志")
            return
        } else {
            Settings.canDrawOverlays(this)
        }
        showSmallLayout()
    }

    /**
     * 显示小悬浮窗
     */
    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    private fun showSmallLayout() {
        // 设置布局可移动
        rootSmall.setOnTouchListener(FloatingOnTouchListener(layoutParamsSmall))
        // Tapping the bubble swaps it for the full panel.
        val viewSmall = rootSmall.findViewById<View>(R.id.cl_switch_small)
        viewSmall.setOnClickListener {
            windowManager.removeViewImmediate(rootSmall)
            showBigLayout()
        }
        // Any exception from addView is swallowed; for example, a repeated start while the bubble
        // is still attached makes addView throw.
        try {
            windowManager.addView(rootSmall, layoutParamsSmall)
        } catch (e: Exception) {
        }
    }

    /**
     * Matches by view id, giving the pressed button the selected drawable and every other one the
     * normal drawable. The Lollipop check guards Context.getDrawable(int), which was added in API
     * 21.
     */
    private fun switchFilterChecked(view: View) {
        filterBtns.forEach {
            if (view.id == it.id) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    @Suppress("DEPRECATION")
                    it.setBackgroundDrawable(getDrawable(R.drawable.float_log_btn_selected))
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    @Suppress("DEPRECATION")
                    it.setBackgroundDrawable(getDrawable(R.drawable.float_log_btn_normal))
                }
            }
        }
    }

    /**
     * Same highlighting as switchFilterChecked, applied to the two mode buttons.
     */
    private fun switchModeChecked(view: View) {
        modeBtns.forEach {
            if (view.id == it.id) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    @Suppress("DEPRECATION")
                    it.setBackgroundDrawable(getDrawable(R.drawable.float_log_btn_selected))
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    @Suppress("DEPRECATION")
                    it.setBackgroundDrawable(getDrawable(R.drawable.float_log_btn_normal))
                }
            }
        }
    }

    /**
     * Started-only service; binding returns no binder.
     */
    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Both layout params are configured here, before any onStartCommand adds a window.
     */
    override fun onCreate() {
        super.onCreate()
        isStarted = true
        initSmallLayout()
        initBigLayout()
    }

    /**
     * Nulling the companion references stops later log messages from touching this instance's
     * views. Each root is removed only if it is attached, because removing a detached view throws.
     */
    override fun onDestroy() {
        super.onDestroy()
        clearCache()
        clearLogTempFile()
        adapter = null
        mRvLogs = null
        rootBig.apply { if (isAttachedToWindow) windowManager.removeView(this) }
        rootSmall.apply { if (isAttachedToWindow) windowManager.removeView(this) }
    }

    /**
     * Every start command tries to show the bubble.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showFloatingWindow()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * 给悬浮按钮添加滑动功能
     */
    private inner class FloatingOnTouchListener(val layoutParam: WindowManager.LayoutParams) : View.OnTouchListener {
        /**
         * Last raw pointer position, updated on each move so that every move applies only its own
         * delta.
         */
        private var x: Int = 0
        private var y: Int = 0

        /**
         * Raw screen coordinates are used because the view itself moves, which would skew
         * view-relative ones. Example: down at (100,500), move to (130,480) gives a delta of
         * (30,-20), so x 0→30 and y 1700→1680.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    x = event.rawX.toInt()
                    y = event.rawY.toInt()
                }
                MotionEvent.ACTION_MOVE -> {
                    val nowX = event.rawX.toInt()
                    val nowY = event.rawY.toInt()
                    val movedX = nowX - x
                    val movedY = nowY - y
                    x = nowX
                    y = nowY
                    layoutParam.x = layoutParam.x + movedX
                    layoutParam.y = layoutParam.y + movedY

                    // 更新悬浮球控件位置
                    windowManager.updateViewLayout(view, layoutParam)
                }
                else -> {

                }
            }
            // Consumed, so the moves that follow a down on this view are delivered to it.
            return true
        }
    }

    /**
     * Runs on the main looper, so list and adapter changes stay on the UI thread. Only what 0 is
     * handled, and entries missing any of the three keys are dropped. Returning false lets
     * Handler.handleMessage run as well.
     */
    object LogDataChangeCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                0 -> {
                    val logContent = msg.data?.getString("logContent")
                    val logTag = msg.data?.getString("logTag")
                    val time = msg.data?.getString("time")
                    if (logTag != null && logContent != null && time != null) {
                        logDataListAll.add(LogBean(time, logTag, logContent))
                        // Rebuilds the displayed list from all entries on each message, so the
                        // active filter also applies to new entries.
                        filterLogByTag(currentLogTagFilter)
                        adapter?.notifyDataSetChanged()
                        if (logDataList.size > 0) {
                            mRvLogs?.scrollToPosition(logDataList.size - 1)
                        }
                    }
                }
            }
            return false
        }

    }

    companion object {
        enum class Mode {
            EXACT, SYSTEM
        }

        /**
         * Selects which fetch runs and which temp file is deleted.
         */
        var mode = Mode.EXACT
        var isStarted = false
        /**
         * The exact list instance the adapter holds. It is only mutated in place, never
         * reassigned.
         */
        private val logDataList = mutableListOf<LogBean>()
        /**
         * Every received entry, unfiltered; filtering always rebuilds from this list.
         */
        private val logDataListAll = mutableListOf<LogBean>()
        /**
         * Bound to the main looper, so updateLog can be called from any thread.
         */
        private val logSendHandler = Handler(Looper.getMainLooper(), LogDataChangeCallback)
        /**
         * Remembered so that each new entry is filtered the same way; empty means show all.
         */
        private var currentLogTagFilter = ""
        private var adapter: LogListAdapter? = null
        private var mRvLogs: RecyclerView? = null

        /**
         * Packs the entry into a Bundle under the keys the callback reads and posts it, rather
         * than touching the lists directly.
         */
        fun updateLog(time: String, logTag: String, logContent: String) {
            val message = Message.obtain()
            message.what = 0
            val bundle = Bundle()
            bundle.putString("time", time)
            bundle.putString("logContent", logContent)
            bundle.putString("logTag", logTag)
            message.data = bundle
            logSendHandler.sendMessage(message)
        }

        /**
         * Case-insensitive substring match on the tag; for example, "flutter" matches the tag
         * "FlutterEngine". It then scrolls to the newest match if there is one.
         */
        fun filterLogByTag(logTag: String) {
            currentLogTagFilter = logTag
            logDataList.clear()
            if (logTag.isEmpty()) {
                logDataList.addAll(logDataListAll)
            } else {
                logDataList.addAll(logDataListAll.filter { log -> log.tag.lowercase().contains(logTag.lowercase()) })
            }
            adapter?.notifyDataSetChanged()
            if (logDataList.size > 0) {
                mRvLogs?.scrollToPosition(logDataList.size - 1)
            }
        }
    }
}
