/*
 * Builds a flat map of user, device and app details. User fields come from the JSON saved under
 * "completeData" in "Sp_UserInfo", and device, network and app fields come from utilcode helpers
 * queried on each call.
 */
package com.ixmeto.mixture.comm

import android.os.Build
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.ixmeto.mixture.util.UserInfoCompleteData
import java.util.HashMap

/**
 *  用户信息 Map
 */
object UserDataMapProvider : () -> HashMap<String, Any> {
    override fun invoke(): HashMap<String, Any> {
        val map: HashMap<String, Any> = hashMapOf()
        val sp = SPUtils.getInstance("Sp_UserInfo")
        val completeDataText = sp.getString("completeData")
        // A parse failure is caught and treated as no info, so a corrupt saved record yields an
        // empty map instead of an exception.
        val info: UserInfoCompleteData? = try {
            Gson().fromJson(
                completeDataText,
                UserInfoCompleteData::class.java
            )
        } catch (e: Exception) {
            null
        }
        // Keys are filled only when info was parsed; with no saved user the returned map is empty,
        // without device or app fields either.
        info?.let {
            map["platform"] = "android"
            // Null user fields become empty strings, because the map's values must be non-null.
            map["userAccountName"] = it.accountName ?: ""
            map["userPhone"] = it.phone ?: ""
            map["userUid"] = it.uid ?: ""
            map["userAge"] = it.age ?: ""
            map["userCode"] = it.code ?: ""
            map["userEmpType"] = it.empType ?: ""
            map["userDeptId"] = it.deptId ?: ""
            map["userDeptName"] = it.deptName ?: ""
            map["userJobId"] = it.jobId ?: ""
            map["userJobName"] = it.jobName ?: ""
            // Location, distribution channel and network state are fixed values and are not
            // measured.
            map["locationLatitude"] = ""
            map["locationLongitude"] = ""
            map["distributeChannel"] = "main"
            map["netWorkState"] = "WIFI"
            // Passing true requests an IPv4 address.
            map["netIpAddress"] = NetworkUtils.getIPAddress(true)
            map["deviceDeviceId"] = DeviceUtils.getAndroidID()
            map["deviceModle"] = DeviceUtils.getModel()
            map["deviceIsPhysicalDevice"] = DeviceUtils.isEmulator()
            map["deviceManufacturer"] = DeviceUtils.getManufacturer()
            map["systemAndroidVer"] = Build.VERSION.RELEASE
            map["appName"] = AppUtils.getAppName()
            map["appPackageName"] = AppUtils.getAppPackageName()
            map["appVersionCode"] = AppUtils.getAppVersionCode()
            map["appVersionName"] = AppUtils.getAppVersionName()
        }
        return map
    }
}
