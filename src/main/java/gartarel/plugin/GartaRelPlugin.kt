/*
 * Wraps the GartaRel SDK singleton for a plugin layer: each method logs under the tag
 * "GartaRelPluginTag" and forwards to GartaRel.getInstance(). call, logout, hangup and both login
 * methods pass through runOnMainThread, so the SDK call may run later on the UI thread. init,
 * setEventListener and setIncomingMessageListener call the SDK directly on the caller's thread.
 * SDK callback interfaces are turned into plain Kotlin lambdas: login results go to two callbacks,
 * and events and messages are flattened into a map or a prefixed string.
 */
package gartarel.plugin

import android.content.Context
import android.util.Log
import com.sytenix.janussdk.bean.LoginResultBean
import com.sytenix.janussdk.plugin.IIncomingMessageListener
import com.sytenix.janussdk.plugin.OnEventListener
import com.sytenix.janussdk.plugin.GartaRel
import com.sytenix.janussdk.plugin.GartaRelManagerCallBacks

object GartaRelPlugin {
    /**
     * Bound to the main looper; posted actions are queued and run after the current main-thread
     * work.
     */
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private fun isMainThread(): Boolean {
        return android.os.Looper.getMainLooper().thread.id == Thread.currentThread().id
    }

    /**
     * Runs inline when already on the main thread; otherwise posts and returns at once, so
     * exceptions thrown inside the action never reach the caller.
     */
    private fun runOnMainThread(action: () -> Unit) {
        if (isMainThread()) action.invoke()
        else mainHandler.post { action.invoke() }
    }
    /**
     * 拨号
     */
    fun call(
        obClid: String, phoneNumBuffer: String, requestUniqueId: String,
    ) {
        // All three arguments are logged in plain text.
        Log.d("GartaRelPluginTag","拨号 call: obClid->$obClid phoneNumBuffer->$phoneNumBuffer requestUniqueId->$requestUniqueId")
        runOnMainThread {
            // Argument order differs from this method's: the trimmed number goes first (" 100 "
            // becomes "100"), then obClid, then requestUniqueId, with null as the last argument.
            GartaRel.getInstance().call(phoneNumBuffer.trim(), obClid, requestUniqueId, null)
        }
    }

    /**
     * 初始化sdk
     */
    fun init(context: Context) {
        Log.d("GartaRelPluginTag","开始初始化")
        // Debug mode is set before init; any Exception from either call is only logged, so the
        // caller gets no sign of failure.
        try {
            GartaRel.getInstance().setDebug(true)
            GartaRel.init(context)
        } catch (e: Exception) {
            Log.d("GartaRelPluginTag","初始化报错${e.localizedMessage}")
        }
    }

    fun logout() {
        Log.d("GartaRelPluginTag","loginOutGartaRel")
        runOnMainThread {
            GartaRel.getInstance().logoutWebSocket()
        }
    }

    /**
     * 登录
     */
    fun loginGartaRel(
        strPlatformUrl: String,
        enterpriseId: String,
        crmId: String,
        crmIdPassword: String,
        bindTel: String,
        showName: String,
        isTelExplicit: Boolean,
        extenNumber: String,
        onErrorEvent: (String?) -> Unit,
        onNextEvent: (LoginResultBean?) -> Unit
    ) {
        // Only the password is masked; bindTel and the other fields are logged as given.
        Log.d("GartaRelPluginTag","登录 loginGartaRel=>strPlatformUrl:strPlatformUrl:${strPlatformUrl}\nenterpriseId:${enterpriseId}\ncrmId:${crmId}\ncrmIdPassword:***\nbindTel:${bindTel}\nshowName:${showName}\nextenNumber:${extenNumber}\nisTelExplicit:${isTelExplicit}\n")
        runOnMainThread {
            GartaRel.getInstance().loginGartaRel(
                strPlatformUrl,
                enterpriseId,
                crmId,
                crmIdPassword,
                bindTel,
                showName,
                isTelExplicit,
                extenNumber,
                object : GartaRelManagerCallBacks {
                    // The bean is forwarded unchanged and may be null.
                    override fun onNext(loginResultBean: LoginResultBean?) {
                        Log.d("GartaRelPluginTag","登录成功：${loginResultBean.toString()}")
                        onNextEvent(loginResultBean)
                    }

                    // The error text is forwarded unchanged and may be null.
                    override fun onError(error: String?) {
                        Log.d("GartaRelPluginTag","初始化失败：${error}")
                        onErrorEvent(error)
                    }

                })
        }
    }

    /**
     * MD5登录
     */
    fun loginGartaRelMD5(
        strPlatformUrl: String,
        enterpriseId: String,
        crmId: String,
        crmIdPassword: String,
        bindTel: String,
        showName: String,
        isTelExplicit: Boolean,
        extenNumber: String,

        onErrorEvent: (String?) -> Unit,
        onNextEvent: (LoginResultBean?) -> Unit
    ) {
        Log.d("GartaRelPluginTag","登录 loginGartaRelMD5=>strPlatformUrl:strPlatformUrl:${strPlatformUrl}\nenterpriseId:${enterpriseId}\ncrmId:${crmId}\ncrmIdPassword:***\nbindTel:${bindTel}\nshowName:${showName}\nextenNumber:${extenNumber}\nisTelExplicit:${isTelExplicit}\n")
        runOnMainThread {
            // Same flow as loginGartaRel but calls the SDK's MD5 variant; the credentials are
            // passed through without any hashing here.
            GartaRel.getInstance().loginGartaRelMD5(
                strPlatformUrl,
                enterpriseId,
                crmId,
                crmIdPassword,
                bindTel,
                showName,
                isTelExplicit,
                extenNumber,
                object : GartaRelManagerCallBacks {
                    override fun onNext(loginResultBean: LoginResultBean?) {
                        Log.d("GartaRelPluginTag","登录成功：${loginResultBean.toString()}")
                        onNextEvent(loginResultBean)
                    }

                    override fun onError(error: String?) {
                        Log.d("GartaRelPluginTag","初始化失败：${error}")
                        onErrorEvent(error)
                    }

                })
        }
    }

    /**
     * 挂电话
     */
    fun hangup() {
        Log.d("GartaRelPluginTag","hangup")
        runOnMainThread {
            GartaRel.getInstance().hangup()
        }
    }

    /**
     * 语音事件监听
     */
    fun setEventListener(
        callback: (Map<String, Any>) -> Unit
    ) {
        // Registered directly on the caller's thread; the callbacks run on whatever thread the SDK
        // uses.
        GartaRel.getInstance().setOnEventListener(object : OnEventListener {
            // Errors and onDestroy are only logged and never reach the callback.
            override fun onError(error: String?) {
                Log.d("GartaRelPluginTag","onError:$error")
            }

            override fun onEventChange(event: String?, payload: String?) {
                Log.d("GartaRelPluginTag","onEventChange:$event - $payload")
                // A null event or payload becomes the string "null", so event "ring" with a null
                // payload yields the single-entry map {"ring": "null"}.
                val map = mapOf(event.toString() to payload.toString())
                callback(map)
            }

            override fun onDestroy() {
                Log.d("GartaRelPluginTag","onDestroy")
            }

        })
    }

    /**
     * WebSocket消息监听
     */
    fun setIncomingMessageListener(
        context: Context,
        callback: (Any) -> Unit
    ) {
        // All three SDK callbacks share one callback, and the kind is encoded as a text prefix the
        // consumer must parse; for example, onError(null) delivers "onError:null".
        GartaRel.getInstance()
            .setIncomingMessageListener(context, object : IIncomingMessageListener {
                override fun onMessage(message: String?) {
                    Log.d("GartaRelPluginTag","onMessage:$message")
                    callback("onMessage:$message")
                }

                override fun onError(error: String?) {
                    Log.d("GartaRelPluginTag","onError:$error")
                    callback("onError:$error")
                }

                override fun onWebSocketMessage(message: String?) {
                    Log.d("GartaRelPluginTag","onWebSocketMessage:$message")
                    callback("onWebSocketMessage:$message")
                }
            })
    }
}
