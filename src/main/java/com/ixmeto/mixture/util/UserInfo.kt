/*
 * Holds a user's token, account and profile fields as strings, all loaded by UserInfoHandler from
 * preferences.
 */
package com.ixmeto.mixture.util

data class UserInfo
    (
    var token:String,
    var refresh_token:String,
    var tokenType:String,
    var avatar:String,
    var uid:String,
    var accountName:String,
    var deviceId:String,
    var appVersion:String,
    var phone: String,
    var chnalias: String,
    var companyEmail: String
)
