/*
 * Checks whether the current activity already holds every requested permission and, if not, asks
 * the user through RxPermissions on the main thread, then calls onGranted or onDenied.
 */
package com.braranor.web_container.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.braranor.web_container.util.ActivityStackUtil

class PermissionUtil {

    companion object{
        /**
         * Bound to the main looper, so the RxPermissions request is built and subscribed on the UI
         * thread whichever thread calls callPermissionApply.
         */
        private val handler= Handler(Looper.getMainLooper())

        private fun checkHasMultiPermission(context: Context, permissions: List<String>): Boolean {
            for (permissionName in permissions){
                // Stops at the first missing permission, so an empty list counts as fully granted.
                if(!hasPermission(context,permissionName))return false
            }
            return true
        }

        private fun hasPermission(context: Context, permission: String): Boolean {
            return context.checkCallingOrSelfPermission(permission)==PackageManager.PERMISSION_GRANTED
        }

        fun callPermissionApply(
            permissions:List<String>,
            onGranted:(()->Unit)?=null,
            onDenied:(()->Unit)?=null
        ){
            // The last entry is the current activity. An empty stack or a non-AppCompatActivity
            // there throws.
            val activity=ActivityStackUtil.currentStackClone.last() as AppCompatActivity
            // On API 21 (LOLLIPOP) and below the check is skipped, and the request always goes
            // through RxPermissions.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && checkHasMultiPermission(activity,permissions)) {
                onGranted?.invoke()
            }else{
                handler.post {
                    val request: RxPermissions = RxPermissions(activity)
                    request.request(*permissions.toTypedArray())
                        .subscribe { granted ->
                            if (granted)onGranted?.invoke() else{
                                onDenied?.invoke()
                            }
                        }
                }
            }
        }
    }

}
