/*
 * Holds the host app's main and splash activity classes, both null until set; completePages reads
 * them and returns early when either is missing.
 */
package com.braranor.web_container.page

object PageConfig {
    /**
     * 包含项目mainActivity
     */
    private var mainActivityClz : Class<*>? = null

    /**
     * 项目SplashActivity
     */
    private var splashActivity : Class<*>? = null

    fun setMainActivityClz(activity: Class<*>?) {
        this.mainActivityClz = activity
    }

    fun getMainActivityClz() : Class<*>? {
        return this.mainActivityClz
    }

    fun setSplashActivity(activity: Class<*>?) {
        this.splashActivity = activity
    }

    fun getSplashActivity() : Class<*>? {
        return this.splashActivity
    }
}
