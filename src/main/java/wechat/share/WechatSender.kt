/*
 * Sends requests to WeChat through its OpenSDK: mini program launches, a payment mini program
 * launch, in-app payment and webpage or text shares. Each public method first calls ensureApi,
 * which creates the IWXAPI once per instance, so later calls reuse the API built with the first
 * context. Each method fills a request object from its arguments or from a parameter map and
 * passes it to sendReq. The sendReq result is discarded, so callers get no sign of whether WeChat
 * accepted the request.
 */
package wechat.share

import android.content.Context
import android.graphics.Bitmap

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WechatSender {

    /**
     * Null until the first public call, then kept for the life of this instance.
     */
    private var api: IWXAPI? = null

    companion object {
        private val TYPE_SHARE_TEXT = "text"
        private val TYPE_SHARE_WEBPAGE = "webpage"

        private val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

        /**
         * Prefixes the current milliseconds with the type, so "text" at 1000 ms gives "text1000"
         * and a null type gives "1000"; two calls of the same type in one millisecond get the same
         * id.
         */
        private fun createTransaction(type: String?): String {
            val timestamp = System.currentTimeMillis()
            return type?.let { "$it$timestamp" } ?: timestamp.toString()
        }
    }

    private fun ensureApi(context: Context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID)
        }
    }

    fun launchMiniProgram(
        context: Context,
        userName: String,
        path: String,
        miniprogramType: Int
    ) {
        ensureApi(context)
        val req = WXLaunchMiniProgram.Req().apply {
            this.userName = userName
            this.path = path
            this.miniprogramType = miniprogramType
        }
        api?.sendReq(req)
    }

    fun launchPayMiniProgram(
        context: Context,
        mapParam: Map<String, Any>,
        miniAppId: String
    ) {
        ensureApi(context)
        val req = WXLaunchMiniProgram.Req().apply {
            this.userName = miniAppId
            // A missing key becomes an empty string, but a present value that is not a String
            // makes the cast throw.
            val orderId = mapParam["orderId"] as String? ?: ""
            val userId = mapParam["userId"] as String? ?: ""
            val ticketExp = mapParam["ticketExp"] as String? ?: ""
            // The three values are placed into the query string exactly as given.
            this.path =
                "pages/order/apppay/apppay?orderId=$orderId&userId=$userId&tradeClientType=ANDROID&ticketExp=$ticketExp"
            this.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
        }
        api?.sendReq(req)
    }

    fun sendPayRequest(context: Context, mapParam: Map<String, Any>) {
        ensureApi(context)
        // Registration goes through a second API instance, not through the stored api that sends
        // the request.
        WXAPIFactory.createWXAPI(context, null).registerApp(WECHAT_APP_ID)
        val req = PayReq().apply {
            this.appId = "YOUR_WECHAT_APP_ID"
            this.partnerId = mapParam.get("partnerId") as String? ?: ""
            this.prepayId = mapParam.get("prepayId") as String? ?: ""
            this.packageValue = "Sign=WXPay"
            this.nonceStr = mapParam.get("nonceStr") as String? ?: ""
            this.timeStamp = mapParam.get("timeStamp") as String? ?: ""
            this.sign = mapParam.get("sign") as String? ?: ""
        }
        api?.sendReq(req)
    }

    fun shareWebpage(
        context: Context,
        title: String,
        description: String,
        webpageUrl: String,
        scene: Int,
        bitmap: Bitmap?
    ) {
        ensureApi(context)

        val webpage = WXWebpageObject().apply {
            this.webpageUrl = webpageUrl
        }

        val msg = WXMediaMessage(webpage).apply {
            this.title = title
            // Set thumbnail
            bitmap?.let { setThumbImage(it) }
            this.description = description
        }
        val req = SendMessageToWX.Req().apply {
            this.transaction = createTransaction(TYPE_SHARE_WEBPAGE)
            this.message = msg
            this.scene = scene
        }
        api?.sendReq(req)
    }

    fun shareText(
        context: Context, text: String, scene: Int
    ) {
        ensureApi(context)

        val textObj = WXTextObject().apply {
            this.text = text
        }

        val msg = WXMediaMessage().apply {
            mediaObject = textObj
            // The text also serves as the description, so both fields carry the same string.
            description = text
        }

        val req = SendMessageToWX.Req().apply {
            transaction = createTransaction(TYPE_SHARE_TEXT)
            message = msg
            this.scene = scene
        }

        api?.sendReq(req)
    }
}
