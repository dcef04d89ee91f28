package com.braranor.wxpay

import android.content.Context

/**
 * 描述：微信支付
 */

interface WxInterfaces {

    /**
     * 发起支付请求
     *
     * @param context   上下文
     * @param mapParam  支付参数
     */
    fun sendPayRequest(context: Context, mapParam: Map<String, Any>)

    /**
     * 发起微信小程序支付请求
     *
     * @param context   上下文
     * @param mapParam  支付参数
     * @param miniAppId    微信小程序原始ID
     */
    fun sendMiniProgramPayRequest(context: Context, mapParam: Map<String, Any>, miniAppId: String)

    /**
     * 跳转微信小程序
     *
     * @param context   上下文
     * @param userName  微信小程序原始ID
     * @param path 拉起小程序页面的可带参路径，不填默认拉起小程序首页
     */
    fun openMiniProgram(context: Context, userName: String, path: String, type: Int)

    /**
     * 微信分享
     *
     * @param context   上下文
     * @param title   分享标题
     * @param description   分享描述
     * @param webpageUrl   分享链接
     * @param scene 代表分享给谁：0好友列表,1朋友圈，2代表朋友收藏，3指定联系人
     */
    fun sendShareRequest(context: Context, title: String, description: String, webpageUrl: String, scene: Int)

    /**
     * 微信分享文本
     *
     * @param context   上下文
     * @param text   分享文本
     * @param scene 代表分享给谁：0好友列表,1朋友圈，2代表朋友收藏，3指定联系人
     */
    fun sendShareRequestText(context: Context, text: String, scene: Int)

    /**
     * 微信分享图片
     *
     * @param context   上下文
     * @param imageUrl   图片文件路径
     * @param scene 代表分享给谁：0好友列表,1朋友圈，2代表朋友收藏，3指定联系人
     */
    fun sendShareRequestImage(context: Context, imageUrl: String, scene: Int)
}
