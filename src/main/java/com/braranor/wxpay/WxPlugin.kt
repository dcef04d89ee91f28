/*
 * Sends app requests to WeChat through its open SDK: each public method first lazily creates one
 * shared IWXAPI instance and then builds and sends a payment, mini program launch, or webpage,
 * text or image share request. The api field is the only state shared between calls, and it is
 * created from the first Context passed in. Share requests are tagged by buildTransaction, and
 * image shares also read and downscale a file before sending.
 */
package com.braranor.wxpay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.FileInputStream

import net.sourceforge.simcpux.Util

/**
 * 描述：微信基础插件
 */

class WxPlugin: WxInterfaces {

    /**
     * IWXAPI 是第三方app和微信通信的openapi接口
     */
    private var api: IWXAPI? = null

    /**
     * Each value for partnerId, prepayId, nonceStr, timeStamp and sign becomes an empty string
     * when its key is missing or null; a value that is present but not a String makes the cast
     * throw ClassCastException, which is not caught here.
     */
    override fun sendPayRequest(context: Context, mapParam: Map<String, Any>) {
        // 将该app注册到微信
        initApiInstance(context)
        WXAPIFactory.createWXAPI(context, null).registerApp("YOUR_WECHAT_APP_ID")
        val req = PayReq()
        //的微信分配的公众账号ID
        req.appId = "YOUR_WECHAT_APP_ID"
        //商户号
        req.partnerId = mapParam["partnerId"] as String? ?: ""
        //预支付交易会话ID
        req.prepayId = mapParam["prepayId"] as String? ?: ""
        //扩展字段，这里固定填写Sign=WXPay
        req.packageValue = "Sign=WXPay"
        //随机字符串
        req.nonceStr = mapParam["nonceStr"] as String? ?: ""
        //时间戳
        req.timeStamp = mapParam["timeStamp"] as String? ?: ""
        //签名
        req.sign = mapParam["sign"] as String? ?: ""
        // 将支付请求内容，发送到微信平台    send payment request to wx
        api?.sendReq(req)
    }

    /**
     * Only orderId, userId and ticketExp are read from mapParam, each defaulting to an empty
     * string, and the launch type is fixed to the preview build rather than taken from the caller.
     */
    override fun sendMiniProgramPayRequest(context: Context, mapParam: Map<String, Any>, miniAppId: String) {
        initApiInstance(context)
        val req = WXLaunchMiniProgram.Req()
        //小程序原始ID
        req.userName = miniAppId
        //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        //多余的参数 跟在小程序后面
        //?orderId=001&userId=101&tradeClientType=ANDROID&ticketExp=120400
        val orderId = mapParam["orderId"] as String? ?: ""
        val userId = mapParam["userId"] as String? ?: ""
        val ticketExp = mapParam["ticketExp"] as String? ?: ""
        // Values are inserted without URL encoding; orderId "7", userId "3" and no ticketExp give
        // a path ending "?orderId=7&userId=3&tradeClientType=ANDROID&ticketExp=".
        req.path = "pages/order/apppay/apppay?orderId=$orderId&userId=$userId&tradeClientType=ANDROID&ticketExp=$ticketExp"
        //可选打开 开发版，体验版和正式版
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
        // 将支付请求内容，发送到微信平台    send payment request to wx
        api?.sendReq(req)
    }

    /**
     * Unlike the payment variant, both path and miniprogramType come straight from the caller and
     * are passed on unchanged.
     */
    override fun openMiniProgram(context: Context, userName: String, path: String, type: Int) {
        initApiInstance(context)
        val req = WXLaunchMiniProgram.Req()
        //小程序原始ID
        req.userName = userName
        //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.path = path
        //可选打开 开发版，体验版和正式版
        req.miniprogramType = type
        // 将请求内容发送到微信平台
        api?.sendReq(req)
    }

    /**
     * Creates the API only on the first call, so the Context given then is the one kept; later
     * calls reuse it even with another Context, and each send method calls this first so that api
     * is set before sending.
     */
    private fun initApiInstance(context: Context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
        }
    }

    /**
     * The URL is wrapped in a webpage object, with title and description set on the media message;
     * the transaction tag is "webpage" followed by the current millisecond count.
     */
    override fun sendShareRequest(context: Context, title: String, description: String, webpageUrl: String, scene: Int) {
        initApiInstance(context)
        val webPage = WXWebpageObject()
        webPage.webpageUrl = webpageUrl
        val msg = WXMediaMessage(webPage)
        msg.title = title
        msg.description = description

        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("webpage")
        req.message = msg
        // 可以选择发送给朋友还是朋友圈
        // 可选择分享到朋友圈或发送给微信好友
        // 代表分享给谁：0好友列表,1朋友圈，2代表朋友收藏，3指定联系人
        req.scene = scene
        api?.sendReq(req) //调用api接口发送数据到微信
    }

    override fun sendShareRequestText(context: Context, text: String, scene: Int) {
        initApiInstance(context)
        val textObj = WXTextObject()
        textObj.text = text

        val msg = WXMediaMessage()
        msg.mediaObject = textObj
        // 发送文本类型的消息时，title字段不起作用
        msg.description = text

        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("text")
        req.message = msg
        // 可以选择发送给朋友还是朋友圈
        // 代表分享给谁：0好友列表,1朋友圈，2代表朋友收藏，3指定联系人
        req.scene = scene
        api?.sendReq(req) //调用api接口发送数据到微信
    }

    override fun sendShareRequestImage(context: Context, imageUrl: String, scene: Int) {
        initApiInstance(context)
        // A failure while opening, decoding or scaling the file, such as a missing path or an
        // unreadable image, is caught and logged, and no request is sent.
        try {
            val file = FileInputStream(imageUrl)
            val bmp = file.use { BitmapFactory.decodeStream(it) }
            //图片对象 位图
            val imgObj = WXImageObject(bmp)

            val msg = WXMediaMessage()
            msg.mediaObject = imgObj
            // The thumbnail is always 150 by 150 whatever the source shape, so a 600 by 300 image
            // becomes a squashed square thumbnail.
            val thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true)
            bmp.recycle()
            //缩略图
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true)

            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("img")
            req.message = msg
            // 可以选择发送给朋友还是朋友圈
            // 代表分享给谁：0好友列表,1朋友圈，2代表朋友收藏，3指定联系人
            req.scene = scene
            api?.sendReq(req) //调用api接口发送数据到微信
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("sendShareRequestImage", "分享图片时发生错误：$e")
        }
    }

    private val THUMB_SIZE = 150

    /**
     * 唯一标志这个请求
     */
    private fun buildTransaction(type: String?): String {
        // Appends the current millisecond count to the type, so "img" at 12345 ms gives
        // "img12345", and a null type gives only the number; two calls of one type within the same
        // millisecond get the same tag.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }
}
