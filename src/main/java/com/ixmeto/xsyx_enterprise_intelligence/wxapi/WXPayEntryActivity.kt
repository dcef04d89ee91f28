/*
 * Handles WeChat SDK callbacks delivered to this activity. Every incoming intent, whether at
 * creation or through onNewIntent, goes to a lazily created IWXAPI, which dispatches to onReq for
 * requests WeChat sends or to onResp for results of calls this app made earlier. Requests either
 * hand a formatted message to ShowFromWXActivity or pass the intent's extras to GetFromWXActivity.
 * Responses are turned into a logged status, and payment and mini-program results get their own
 * log lines. Each callback closes the activity with finish() when done.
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

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created lazily on the first handleIntent call, which comes after super.onCreate, so a valid
     * Context is passed.
     */
    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Failures in handleIntent are printed only; the activity is then left open, since nothing
        // but the callbacks calls finish().
        try {
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With the intent replaced, a later goToGetMsg forwards the extras of this newer intent.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        // Request types other than these two are ignored before the activity closes.
        when (req.type) {
            ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> goToShowMsg(req as ShowMessageFromWX.Req)
            ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX -> goToGetMsg()
            else -> {
            }
        }
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Codes not listed, ERR_COMM among them, map to errcode_unknown, while the payment branch
        // below still treats ERR_COMM separately.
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
            // Produces three lines, for example "openid=abc", "extMsg=null", "errStr=null", with
            // null fields printed as "null".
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
        // All extras of the current intent are copied, so GetFromWXActivity sees the request data
        // as delivered.
        intent.putExtras(getIntent())
        startActivity(intent)
        finish()
    }

    private fun goToShowMsg(req: ShowMessageFromWX.Req) {
        Log.d(TAG, "goToShowMsg")
        val wxMsg = req.message
        // The cast lets through only messages whose media object is a WXAppExtendObject.
        val show = wxMsg.mediaObject as WXAppExtendObject

        val msg = StringBuffer().apply {
            append("description: ").append(wxMsg.description).append("\n")
            append("extInfo: ").append(show.extInfo).append("\n")
            append("filePath: ").append(show.filePath)
        }

        // The title, summary text and thumbnail bytes are passed on under these three extra keys.
        val intent = Intent(this, ShowFromWXActivity::class.java).apply {
            putExtra("showmsg_title", wxMsg.title)
            putExtra("showmsg_message", msg.toString())
            putExtra("showmsg_thumb_data", wxMsg.thumbData)
        }

        startActivity(intent)
        // After this returns, onReq calls finish() a second time.
        finish()
    }

    companion object {
        private const val TAG = "WXEntryActivityTag"
    }
}
