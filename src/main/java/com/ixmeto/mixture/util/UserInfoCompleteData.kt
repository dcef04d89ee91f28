package com.ixmeto.mixture.util

/**
 * 登录/刷新用户信息时 Flutter 传入的完整用户数据 (Sp_UserInfo.completeData)
 */
data class UserInfoCompleteData(
    val token: String? = null,
    val refresh_token: String? = null,
    val tokenType: String? = null,
    val avatar: String? = null,
    val uid: String? = null,
    val accountName: String? = null,
    val deviceId: String? = null,
    val appVersion: String? = null,
    val phone: String? = null,
    val chnalias: String? = null,
    val companyEmail: String? = null,
    val age: String? = null,
    val code: String? = null,
    val empType: String? = null,
    val deptId: String? = null,
    val deptName: String? = null,
    val jobId: String? = null,
    val jobName: String? = null
)
