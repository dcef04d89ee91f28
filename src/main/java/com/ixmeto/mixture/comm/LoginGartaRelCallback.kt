package com.ixmeto.mixture.comm

import com.blankj.utilcode.util.GsonUtils
import com.sytenix.janussdk.enums.ResultCode
import com.sytenix.janussdk.bean.LoginResultBean
import gartarel.plugin.GartaRelPlugin

class LoginGartaRelCallback(
    private val application: AppApplication,
    private val success: (String) -> Unit,
    private val failed: (String) -> Unit,
) : (LoginResultBean?) -> Unit {

    override fun invoke(resultBean: LoginResultBean?) {
        // A null result or any code other than the SDK's success code counts as failure; the incoming-message
        // listener is registered only on success.
        if (resultBean?.code == ResultCode.SUCCESS.code) {
            GartaRelPlugin.setIncomingMessageListener(
                application,
                IncomingMessageForwarder
            )
            success(GsonUtils.toJson(resultBean))
        } else {
            failed(GsonUtils.toJson(resultBean))
        }
    }
}
