/*
 * Decides whether a URL opened from the web page is handled natively. It does this through
 * registered JumpTypeListener objects and a host white list kept in SPUtils preferences.
 * onJumpResult returns false off the main thread or for a white-listed host, which leaves the page
 * to load the URL itself. Otherwise every listener that claims the scheme and authority gets the
 * jump.
 */
package com.braranor.web_container.commu

import android.net.Uri
import android.os.Looper

import com.blankj.utilcode.util.SPUtils
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.inters.JsCallJavaActions

/**
 * Process-wide singleton reached through getInstance; the constructor is private.
 */
class JumpLinkHelper private constructor() {

    /**
    添加白名单Host的spKey
     */
    val spKey = "whiteHostList"


    interface JumpTypeListener {
        val name: String
        fun isForType(scheme: String, authority: String): Boolean
        /**
         * Returns true when the listener has taken over the jump.
         */
        fun onJump(ctx: WebPageFragment, url: String, authority:String,path: String, action: JsCallJavaActions,openInNative:Boolean = false): Boolean
    }

    fun addJumpType(listener: JumpTypeListener) {
        listeners.add(listener)
    }

    private val listeners: MutableList<JumpTypeListener> = mutableListOf()

    /**
     * Double-checked locking: the volatile field and the second null check inside the lock keep
     * concurrent first calls to one instance.
     */
    companion object {
        @Volatile
        private var mInstance: JumpLinkHelper? = null
        fun getInstance(): JumpLinkHelper? {
            if (null == mInstance) {
                synchronized(JumpLinkHelper::class.java) {
                    if (null == mInstance) {
                        mInstance = JumpLinkHelper()
                    }
                }
            }
            return mInstance
        }
    }


    /**
     * Returns true only when the URL was taken over natively.
     */
    fun onJumpResult(ctx: WebPageFragment, url: String, action: JsCallJavaActions,openInNative:Boolean = false): Boolean {
        //判断是否主线程
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false
        }
        // Missing URI parts become empty strings, so listeners never receive null.
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: ""
        val path = uri.path ?: ""
        val host = uri.host ?: ""
        val authority = uri.authority ?: ""

        //走白名单放开，走自己的跳转逻辑
        if (whiteHostList.contains(host)) {
            return false
        }
        var handResult = false
        // Every matching listener runs, and the last one's return wins. For example, if the first
        // returns true and the second false, the result is false.
        listeners.forEach {
            if (it.isForType(scheme, authority)) {
                handResult = it.onJump(ctx, url, authority,path, action,openInNative)
            }
        }

        return handResult

    }


    /**
    返回添加的白名单数据
     */
    val whiteHostList: MutableSet<String> get() {
        // Reads the stored set on every access, so changes by addWhiteHost and removeWhiteHostList
        // show up at once.
        val whiteHostList = SPUtils.getInstance().getStringSet(spKey)

        // An empty set is reseeded with the default host, so removing every host restores the
        // default on the next read.
        if (whiteHostList.size == 0) {
            //添加默认的白名单
            addWhiteHost("default-host.example")
            return SPUtils.getInstance().getStringSet(spKey)
        }

        return whiteHostList
    }

    /**
    添加白名单
     */
    fun addWhiteHost(host: String): Boolean {
        val whiteHostList = SPUtils.getInstance().getStringSet(spKey)

        // A duplicate returns false and writes nothing.
        if (whiteHostList.contains(host)) {
            return false
        }
        // Stores a new set built from the old one plus the host.
        SPUtils.getInstance().put(spKey, whiteHostList + host)
        return true
    }

    /**
    删除白名单
     */
    fun removeWhiteHostList(host: String): Boolean {
        val whiteHostList = SPUtils.getInstance().getStringSet(spKey)
        // A host that is not in the list returns false and writes nothing.
        if (!whiteHostList.contains(host)) {
            return false
        }
        SPUtils.getInstance().put(spKey, whiteHostList - host)
        return true
    }
}
