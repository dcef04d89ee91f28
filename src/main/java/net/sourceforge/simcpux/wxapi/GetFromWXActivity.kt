package net.sourceforge.simcpux.wxapi

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.ixmeto.xsyx_enterprise_intelligence.R
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat asks the app for content (GetMessageFromWX, its extras copied here by WXEntryActivity):
 * the user writes a text, which goes back to WeChat as the answer to that request.
 */
class GetFromWXActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_from_wx)
        val req = GetMessageFromWX.Req(intent.extras)
        findViewById<Button>(R.id.btn_get_from_wx_send).setOnClickListener {
            val text = findViewById<EditText>(R.id.et_get_from_wx_text).text.toString()
            val resp = GetMessageFromWX.Resp().apply {
                transaction = req.transaction
                message = WXMediaMessage(WXTextObject(text)).apply { description = text }
            }
            WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").sendResp(resp)
            finish()
        }
    }
}
