/*
 * Receives WeChat SDK callbacks. Each intent the activity gets, at creation or through
 * onNewIntent, goes to the lazily built IWXAPI, which calls back onReq for requests from WeChat or
 * onResp for results of earlier calls. Show-message requests become a text summary sent to
 * ShowFromWXActivity, and get-message requests forward the intent's extras to GetFromWXActivity.
 * Responses are logged with a status string, with extra detail for payment and mini-program
 * launches. Both callbacks end with finish(), so the activity only lives long enough to dispatch
 * one event.
 */
package com.ixmeto.xsyx_enterprise_intelligence.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.ixmeto.xsyx_enterprise_intelligence.R
import net.sourceforge.simcpux.ShowFromWXActivity
import net.sourceforge.simcpux.wxapi.GetFromWXActivity

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Built on first use inside onCreate, after super.onCreate, so the activity is a usable
     * Context by then.
     */
    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // An exception while handling is only printed, and the activity then stays open, because
        // finish() runs only from the callbacks.
        try {
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes goToGetMsg forward the newest intent's extras rather
        // than those of the launching intent.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        // Any other request type falls through, so the activity just closes.
        when (req.type) {
            ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> goToShowMsg(req as ShowMessageFromWX.Req)
            ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX -> goToGetMsg()
            else -> {
            }
        }
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // ERR_COMM is not listed here, so it logs as errcode_unknown even though the payment
        // branch below handles it by name.
        val result = when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> R.string.errcode_success
            BaseResp.ErrCode.ERR_USER_CANCEL -> R.string.errcode_cancel
            BaseResp.ErrCode.ERR_AUTH_DENIED -> R.string.errcode_deny
            BaseResp.ErrCode.ERR_UNSUPPORT -> R.string.errcode_unsupported
            else -> R.string.errcode_unknown
        }
        Log.d(TAG, getString(result) + ", type=" + resp.type)

        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    Log.d(TAG, "微信支付成功，可以从服务端去查询支付结果")
                }

                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    Log.d(TAG, "微信支付：用户取消支付")
                }

                BaseResp.ErrCode.ERR_COMM -> {
                    Log.d(TAG, "微信支付：支付过程出现错误:" + resp.errStr)
                }

                else -> {
                    Log.d(TAG, "微信支付：出现异常返回值")
                }
            }
        } else if (resp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            val response = resp as WXLaunchMiniProgram.Resp
            response.checkArgs()
            // Gives three lines such as "openid=abc", "extMsg=null", "errStr=null", because
            // String.format prints null fields as "null".
            val extraData: String = String.format(
                "openid=%s\nextMsg=%s\nerrStr=%s",
                response.openId,
                response.extMsg,
                response.errStr
            )
            Log.d(TAG, "小程序支付返回结果:$extraData")

        }
        finish()
    }

    private fun goToGetMsg() {
        Log.d(TAG, "goToGetMsg")
        val intent = Intent(this, GetFromWXActivity::class.java)
        // Copies every extra of the current intent, so the SDK's request data reaches
        // GetFromWXActivity as received.
        intent.putExtras(getIntent())
        startActivity(intent)
        finish()
    }

    private fun goToShowMsg(req: ShowMessageFromWX.Req) {
        Log.d(TAG, "goToShowMsg")
        val wxMsg = req.message
        // Only messages whose media object is a WXAppExtendObject get past this cast.
        val show = wxMsg.mediaObject as WXAppExtendObject

        val msg = StringBuffer().apply {
            append("description: ").append(wxMsg.description).append("\n")
            append("extInfo: ").append(show.extInfo).append("\n")
            append("filePath: ").append(show.filePath)
        }

        // The title, the summary text and the raw thumbnail bytes travel under these three extra
        // keys.
        val intent = Intent(this, ShowFromWXActivity::class.java).apply {
            putExtra("showmsg_title", wxMsg.title)
            putExtra("showmsg_message", msg.toString())
            putExtra("showmsg_thumb_data", wxMsg.thumbData)
        }

        startActivity(intent)
        // onReq calls finish() again after this returns.
        finish()
    }

    companion object {
        private const val TAG = "WXEntryActivityTag"
    }
}
