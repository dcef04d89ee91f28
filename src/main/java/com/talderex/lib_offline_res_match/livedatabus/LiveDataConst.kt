package com.talderex.lib_offline_res_match.livedatabus

/**
 * LiveData 消息总线使用的消息 key
 */
object LiveDataConst {
    /**
     * Webview加载完成后,再加载完Js后,发送此消息
     */
    const val ON_FLUTTER_CALLED_JS = "on_flutter_called_js"
    /**
     * js 调用webview 打开照相机
     */
    const val ON_OPEN_CAMERA_RESULT="on_open_camera_result"
    /**
     * js 调用webview 扫码
     */
    const val ON_SCAN_CODE_RESULT ="on_scan_code_result"

    /**
     * 文件正在下载
     */
    const val ON_FILE_DOWNLOADING="on_file_downloading"

    /**
     * 文件下载完成
     */
    const val ON_FILE_DOWNLOAD_SUCC="on_file_download_succ"

    /**
     * 调整悬浮日志开关
     */
    const val ON_LOG_FLOAT_SWITCH="on_log_float_switch"

    /**
     * 登录状态发生切换
     */
    const val LOGIN_STATE="login_state"

    /**
     * 更新未读消息数量
     */
    const val SYNC_UNREAD_MESSAGE_COUNT="syncUnreadMessageCount"

    /**
     * 通知主页面去更新App
     */
    const val MAIN_TRY_TO_UPDATE_APP="tryToUpdateApp"

    /**
     * 定位后 保存定位信息 解析好的地址
     */
    const val LOCATION_MAP_SELECTED="LOCATION_MAP_SELECTED"
    /**
     * 加载x5内核
     */
    const val X5DownloadingProcess="X5DownloadingProcess"

    /**
     * RN里面出发资源更新弹框
     */
    const val RES_UPDATE_PROMPT="res_update_prompt"

    /**
     * 控制首页加载进来的Url变量值
     */
    const val MainPageLoadUrl="MainPageLoadUrl"
    /**
     * 控制切换WEBFragment加载Loading页
     */
    const val WEB_FRAGMENT_LOADING_TOGGLE="web_fragment_loading_toggle"
    /**
     * SplashActivity
     * 从RN页面过来执行相关操作
     */
    const val SPLASH_PAGE_NEXT="splash_page_next"

}
