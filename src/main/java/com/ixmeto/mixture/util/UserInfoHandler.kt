/*
 * Keeps the current user's fields in a SharedPreferences file named by TAG_SP and mirrors them in
 * an in-memory UserInfo. refresh and clear write the stored keys first and then call set, which
 * rebuilds the cached object from storage. Until set has run once, get returns a blank UserInfo
 * and getCompleteData returns null.
 */
package com.ixmeto.mixture.util

import android.text.TextUtils

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson

object UserInfoHandler {
    const val TAG = "UserInfoHandlerTag"

    const val TAG_SP = "Sp_UserInfo"

    /**
     * Cached copy, rebuilt only by set; null means nothing has been loaded yet.
     */
    private var data: UserInfo? = null

    fun set() {
        val sp = SPUtils.getInstance(TAG_SP)
        val token = sp.getString("token")
        val tokenType = sp.getString("tokenType")
        val refresh_token  = sp.getString("refresh_token")
        val avatar = sp.getString("avatar")
        val uid = sp.getString("uid")
        val accountName = sp.getString("accountName")
        val deviceId = sp.getString("deviceId")
        val appVersion = sp.getString("appVersion")
        val phone = sp.getString("phone")
        val chnalias = sp.getString("chnalias")
        val companyEmail = sp.getString("companyEmail")


        //现有代码中 数据重复存储 sp 和 data 如果以后出现数据问题 排查这里
        data = UserInfo(token,refresh_token,tokenType,avatar,uid,accountName,deviceId,appVersion, phone,chnalias,companyEmail)
    }

    fun get(): UserInfo {
        return if (data == null) {
            // A new blank object is made on each call, so changes to it are neither cached nor
            // saved.
            UserInfo("","","","","","","","","","","")
        } else {
            data!!
        }
    }

    //获取完整信息
    fun getCompleteData(): Any? {
        var completeData: Any? = null
        // Returns null while the cache is unloaded, even if completeData is stored.
        if (data != null) {
            val completeDataJson = SPUtils.getInstance(TAG_SP).getString("completeData")
            completeData = try {
                // completeData is the whole map given to refresh, saved as JSON; if parsing
                // throws, the cached UserInfo is returned instead, so callers must handle either
                // type.
                Gson().fromJson(completeDataJson, UserInfoCompleteData::class.java)
            } catch (e: Exception) {
                data
            }
        }
        return completeData
    }

    fun clear() {
        val sp = SPUtils.getInstance(TAG_SP)
        sp.put("token", "")
        sp.put("refresh_token", "")
        sp.put("tokenType", "")
        sp.put("avatar","")
        sp.put("uid","")
        sp.put("accountName","")
        sp.put("deviceId","")
        sp.put("appVersion","")
        sp.put("phone","")
        sp.put("chnalias","")
        sp.put("companyEmail","")
        sp.put("completeData","")
        set()
        LogUtils.i(
            TAG,
            "清空之后 name是:"
                + data?.accountName+" phoneNumber:"
                + data?.phone +" || uid:"
                + data?.uid  +" ||tokenType:"+ data?.tokenType
        )
    }

    fun refresh(paramMap: Map<String, Any?>){
        // Each value becomes its toString text; a missing key or a null value stays null.
        val map = paramMap.mapValues { it.value?.toString() }
        val sp = SPUtils.getInstance(TAG_SP)
        sp.put("token", map["token"])
        sp.put("refresh_token", map["refresh_token"])
        sp.put("tokenType", map["tokenType"])
        sp.put("avatar",map["avatar"])
        sp.put("uid",map["uid"])
        sp.put("accountName",map["accountName"])
        sp.put("deviceId",map["deviceId"])
        sp.put("appVersion",map["appVersion"])
        sp.put("chnalias",map["chnalias"])
        sp.put("companyEmail",map["companyEmail"])
        sp.put("completeData",Gson().toJson(paramMap))
        val phone = map["phone"]
        // An empty or absent phone keeps the previously stored number, while every other key is
        // overwritten.
        if (!TextUtils.isEmpty(phone)) {
            sp.put("phone",phone)
        }
        set()
        LogUtils.i(
            TAG,
            "刷新之后 name是:"
                + data?.accountName+" phoneNumber:"
                + data?.phone +" || uid:"
                + data?.uid  +" ||tokenType:"+ data?.tokenType
        )
    }
}
