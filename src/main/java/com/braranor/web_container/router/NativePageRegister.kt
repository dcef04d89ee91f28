/*
 * Maps fixed page names to the activity class and runtime permissions each needs, so a caller
 * holding a string key can look up what to launch. All five entries are added in the init block
 * when the object is first used; reg is private, so nothing else can register.
 */
package com.braranor.web_container.router

import com.braranor.web_container.page.CameraActivity
import com.braranor.web_container.page.NativePlayVideoActivity
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.page.ScanQRcodeActivity
import com.braranor.web_container.page.map.MapActivity

// native页面静态注册类
object NativePageRegister {
    private val map = mutableMapOf<String, PagePkg>()

    enum class PrePageName {
        NATIVE_WEB_VIEW,
        NATIVE_CAMERA_PAGE,
        NATIVE_SCAN_QRCODE,
        NATIVE_PLAY_VIDEO,
        NATIVE_MAP_SELECTED_POINT
    }

    private fun reg(name: PrePageName, pkg: PagePkg) {
        // Keys are enum constant names, so lookups must match exactly, e.g.
        // "NATIVE_MAP_SELECTED_POINT"; re-registering a name replaces the earlier entry.
        map[name.name] = pkg
    }

    /**
     * Returns null for any unregistered string.
     */
    operator fun get(key: String): PagePkg? {
        return map[key]
    }

    init {
        // 注册页面
        reg(PrePageName.NATIVE_WEB_VIEW, PagePkg(NativeWebViewActivity::class.java))
        // Only the camera page lists permissions; the others use PagePkg's empty default.
        reg(
            PrePageName.NATIVE_CAMERA_PAGE,
            PagePkg(
                CameraActivity::class.java,
                listOf(
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.CAMERA",
                    "android.permission.RECORD_AUDIO"
                )
            )
        )
        reg(PrePageName.NATIVE_SCAN_QRCODE, PagePkg(ScanQRcodeActivity::class.java))
        reg(PrePageName.NATIVE_PLAY_VIDEO, PagePkg(NativePlayVideoActivity::class.java))
        reg(PrePageName.NATIVE_MAP_SELECTED_POINT, PagePkg(MapActivity::class.java))
    }
}
