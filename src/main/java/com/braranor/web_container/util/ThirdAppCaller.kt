/*
 * Launches one fixed external package in four different ways. These are an explicit component, the
 * package manager's launch intent, a data URI, and a launcher-activity lookup. checkAndOpen
 * combines the private helpers: it checks installation first, then builds a package context and a
 * launcher intent, and starts the activity only when both exist. Each launch adds a "tag" extra
 * that names the route taken.
 */
package com.braranor.web_container.util

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.TextUtils
import com.blankj.utilcode.util.ToastUtils

object ThirdAppCaller {

    private const val testAppPackageName = "com.example.sample_dev.evolutionpro"
    private const val testAppLauncher = "com.example.sample_dev.evolutionpro.ui.MainActivity"

    /* ——————————————————————————————————————————————————————————
        以下是几种唤起方式
       —————————————————————————————————————————————————————————— */
    @SuppressLint("WrongConstant")
    private fun getAppOpenIntentByPackageName(context: Context, packageName: String): Intent? {
        var mainAct: String? = null
        val pkgManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // NEW_TASK lets the intent be started from a non-activity context.
        intent.flags = Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_NEW_TASK

        val list: List<ResolveInfo> = pkgManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES)
        for (i in list.indices) {
            val info = list[i]
            if (info.activityInfo.packageName == packageName) {
                mainAct = info.activityInfo.name
                break
            }
        }
        if (TextUtils.isEmpty(mainAct)) {
            return null
        }
        intent.component = ComponentName(packageName, mainAct!!)
        intent.putExtra("tag", "完整思路跳转")
        return intent
    }

    /**
    得到包名对应的context
     */
    private fun getPackageContext(context: Context, packageName: String): Context? {
        // When the package is the caller's own, the given context is returned unchanged. Otherwise
        // a failed lookup gives null.
        var pkgContext: Context? = context
        if (context.packageName != packageName) {
            pkgContext = try {
                context.createPackageContext(
                    packageName,
                    Context.CONTEXT_IGNORE_SECURITY or Context.CONTEXT_INCLUDE_CODE
                )
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                null
            }
        }
        return pkgContext
    }

    /**
    判断是否安装启动app 包名
     */
    private fun judgeAppInstalled(context: Context, packageName: String): Boolean {
        var packageInfo: PackageInfo?
        packageInfo = try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        return if (packageInfo == null) {
            false//没有安装
        } else {
            true//安装
        }
    }

    /**
    打开app
     */
    private fun openPackage(context: Context, packageName: String): Boolean {
        // Returns true only when both the package context and the launcher intent exist, and then
        // the start is made through the package context. checkAndOpen ignores this value.
        var result = false
        val pkgContext: Context? = getPackageContext(context, packageName)
        val intent: Intent? = getAppOpenIntentByPackageName(context, packageName)
        if (pkgContext != null && intent != null) {
            result = true
            pkgContext.startActivity(intent)
        }
        return result
    }

    /**
    单点法
     */
    fun openByComponent(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN)
        // Depends on the launcher class name staying exactly as declared in the fixed constant.
        intent.component = ComponentName(testAppPackageName, testAppLauncher)
        intent.putExtra("tag", "call1")
        context.startActivity(intent)
    }

    /**
    利用系统启动Intent（这个是直接拿的Launcher）
     */
    fun openByLaunchIntent(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(testAppPackageName)
        // A null launch intent, as for a missing package, makes this a silent no-op.
        intent?.let {
            it.putExtra("tag", "call2")
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(it)
        }

    }

    /**
    单点法2
     */
    fun openByScheme(context: Context) {
        val intent = Intent()
        // No package or component is set, so the system resolves the target solely from this URI's
        // scheme and host.
        val uri = Uri.parse("csd://pull.csd.demo/cyn?type=110")
        intent.data = uri
        intent.putExtra("tag", "call3")
        // Assigning flags replaces any existing ones rather than adding to them.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
    已安装则打开app，否则提示未安装
     */
    fun checkAndOpen(context: Context) {
        if (judgeAppInstalled(context, testAppPackageName)) {
            openPackage(context, testAppPackageName)
        }
        else {
            // Reached only when judgeAppInstalled finds no package info.
            ToastUtils.showShort("没有安装")
        }

    }

}
