/*
 * Singleton that runs an agent's login against a platform and its WebRTC calls. A login stores
 * credentials, then authenticates over HTTP. It may add a voice verification-code round trip
 * before it saves the login parameters to shared preferences and opens an incoming WebSocket
 * messenger. A call first checks the saved login status and, if needed, fetches an AXB virtual
 * number. It then starts a notification service and creates a PhoneMessageHandle, whose events
 * reach the OnEventListener on the main thread. Login results go to GartaRelManagerCallBacks
 * through a Handler. init must run first because most methods use the stored Context.
 */
package com.sytenix.janussdk.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.sytenix.janussdk.JanusNotificationService;
import com.sytenix.janussdk.R;
import com.sytenix.janussdk.bean.LoginResultBean;
import com.sytenix.janussdk.bean.GartaRelLoginInfoBean;
import com.sytenix.janussdk.enums.ResultCode;
import com.sytenix.janussdk.utils.DeviceUtil;
import com.sytenix.janussdk.utils.LogUtils;
import com.sytenix.janussdk.utils.MainThreadUtil;
import com.sytenix.janussdk.utils.GartaRelNetWorkUtil;
import com.sytenix.janussdk.utils.GartaRelSpObjectUtils;
import com.sytenix.janussdk.utils.readFileUtils;
import com.sytenix.janussdk.watch.WatchHttpApi;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gartarel 操作类
 */
public class GartaRel {
    private static final String TAG = "GartaRel";
    /**
     * Receives call events and errors; it is always read through instance, and most senders check
     * it for null first.
     */
    private OnEventListener onEventListener;
    /**
     * Receives login results through handler; each login entry point replaces it, and logout
     * results go to the most recent one.
     */
    private GartaRelManagerCallBacks gartaRelManagerCallBacks;
    private String enterpriseId;
    private String crmId;
    private String crmIdPassword;
    private String strPlatformUrl;
    private String bindTel;
    private String showName;
    /**
     * When true, call() first asks the platform for an AXB number pair before dialling; when false
     * it dials directly.
     */
    private boolean isTelExplicit;
    private String extendNum;
    private String extenPassword;
    private String wssJanusUrl;
    private String cnoNum;
    private String apiSecret;
    /**
     * Built as enterpriseId + extendNum by plain string concatenation, e.g. enterprise "100" and
     * extension "20" give "10020".
     */
    private String userId;
    /**
     * Null when the authenticate response has no audioParams; passed to PhoneMessageHandle and
     * saved with the login parameters.
     */
    private GartaRelLoginInfoBean.AudioParamsBean audioParamsBean;
    /**
     * Set true on the "accepted" event and reset by hangup, so it marks whether the current call
     * was answered.
     */
    private boolean isAcceptedSession = false;

    private String licenseName;
    private String licenseUserKey;

    /**
     * Set only by init; network checks, preferences, resources and service start/stop all use it,
     * so init must come before login or call.
     */
    private Context mContext;
    /**
     * At most one messenger is kept; each successful login logs the old one out before it replaces
     * it.
     */
    private IncomingWebSocketMessenger incomingWebSocketMessenger;
    /**
     * Non-null means a call is in progress: checkRepeatCall refuses new calls while it is set, and
     * only hangup clears it.
     */
    private PhoneMessageHandle phoneMessageHandle;

    //登录状态
    private static final int LOGIN_CHECK = 0; //login check
    /**
     * These codes are saved as the login status, and LOGIN_UPDATE and LOGIN_OK double as Handler
     * message codes for onNext and onError.
     */
    private static final int LOGIN_OK = 1;//login 成功
    private static final int LOGIN_UPDATE = 2;//保存参数到sp
    private static final int LOGIN_EXIT = -1;//login off

    /**
     * App listener that receives errors and messages forwarded from the WebSocket messenger
     * created after login.
     */
    private IIncomingMessageListener iIncomingMessageListener;

    //for service
    Intent serviceIntent;

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private GartaRel(){
    }

    /**
     * Double-checked locking; the volatile instance field keeps another thread from seeing a
     * partly built object.
     */
    public static GartaRel getInstance() {
        if (instance == null) {
            synchronized (GartaRel.class) {
                if (instance == null) {
                    instance = new GartaRel();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any login or call, because the shared instance's Context is null until this
     * sets it.
     */
    public static void init(Context context) {
        getInstance().initSDK(context);
    }

    private void initSDK(Context context) {
        // The Context is kept for the whole lifetime of the singleton.
        mContext = context;
        //init uri
        initUri(1);
        //init device info
        DeviceUtil.init(context);
    }

    private void initUri(int type) {
        // Only logs the current gateway URL, which is null until authentication or cached
        // parameters set it.
        Log.d(TAG, "initUri: " + wssJanusUrl);
    }

    /**
     * Picks one random entry of data.webrtcSips and returns its url; it returns null when the key
     * is missing, the array is empty or the JSON is malformed.
     */
    private String getWssUrl(JSONObject data) {
        try {
            if (data.has("webrtcSips")) {
                JSONArray webrtcSips = data.getJSONArray("webrtcSips");
                if (webrtcSips.length() > 0) {
                    // Math.random() is below 1, so the index stays in range: with 3 entries and a
                    // random value of 0.7, floor(2.1) gives 2, the last entry.
                    int num = (int) Math.floor(Math.random() * webrtcSips.length());
                    return webrtcSips.getJSONObject(num).getString("url");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setIncomingMessageListener(Context context, IIncomingMessageListener iIncomingMessageListener) {
        // The field is read each time the messenger forwards a message, so the listener can be set
        // before or after login.
        this.iIncomingMessageListener = iIncomingMessageListener;
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        // Starts the main-thread handler so later runOnUIThread posts can run, then registers the
        // listener with GartaRelEventHandler for native events.
        MainThreadUtil.getInstance().startMainHandler();
        GartaRelEventHandler.getInst().setEventListener(onEventListener);
        this.onEventListener = onEventListener;
    }

    /**
     * Overwrites session parameters from result.data one at a time; if a key is missing, the error
     * is only logged and the fields already assigned keep their new values.
     */
    private void parseParams(JSONObject result) {
        try {
            if (result.has("data")) {
                JSONObject data = result.getJSONObject("data");
                apiSecret = data.getString("secretKey");
                cnoNum = data.getString("cno");
                extendNum = data.getString("exten");
                enterpriseId = data.getString("enterpriseId");
                extenPassword = data.getString("extenPassword");
                apiSecret = data.getString("secretKey");
                JSONArray webrtcSips = data.getJSONArray("webrtcSips");
                //随机取一个
                int num = (int) Math.floor(Math.random() * webrtcSips.length());
                // With an empty webrtcSips the index is 0 and getJSONObject throws, so wssJanusUrl
                // keeps its previous value.
                wssJanusUrl = webrtcSips.getJSONObject(num).getString("url");
            }
        } catch (Exception e) {
            LogUtils.e("parseParams: " + e);
        }

    }

    /**
     * make a phone call
     *
     * @param phoneNumber 需要呼叫的号码 e.g: 13000000000
     */
    public synchronized void call(String phoneNumber, String obClid, String requestId, Map<String,String> arg) {
        // getLoginStatusFromSp also reloads every saved parameter, so a call made after a process
        // restart uses the cached credentials.
        if (!getLoginStatusFromSp()) {
            if (instance.onEventListener != null)
                MainThreadUtil.getInstance().runOnUIThread(() -> instance.onEventListener.onError(mContext.getResources().getString(R.string.init_login_params_error)));
        } else {
            // Explicit mode goes through the AXB lookup, which later dials asynchronously;
            // otherwise requestId is used directly as the call's uuid.
            if (isTelExplicit) {
                getXPhoneNumber(phoneNumber, requestId,arg);
            } else {
                // Five string-like arguments select the private direct-dial overload with cnoNum
                // as the caller, not this public method.
                call(cnoNum, obClid, phoneNumber, requestId,arg);
            }
        }
    }

    /**
     * GartaRel 高版本登录检查
     *
     * @param strPlatformUrl   租户平台网址，用于校验账号密码等
     * @param enterpriseId     企业编号，也叫公司 id
     * @param crmId            CRM 账号
     * @param crmIdPassword    CRM 密码
     * @param gartaRelCallBacks 登录回调接口
     */
    public void loginGartaRel(String strPlatformUrl, String enterpriseId, String crmId, String crmIdPassword, String bindTel, String showName, boolean isTelExplicit, GartaRelManagerCallBacks gartaRelCallBacks) {
        //设置参数
        this.strPlatformUrl = strPlatformUrl;
        // All fields are stored before the null check, and this overload leaves extendNum
        // unchanged, so authenticate sends whatever value an earlier login or the cache left.
        this.enterpriseId = enterpriseId;
        this.crmId = crmId;
        this.crmIdPassword = crmIdPassword;
        this.bindTel = bindTel;
        this.showName = showName;
        this.isTelExplicit = isTelExplicit;
        this.gartaRelManagerCallBacks = gartaRelCallBacks;
        // A null password goes to onError and stops before any network request is made.
        if (crmIdPassword == null) {
            sendLoginOnError("crm id password 为 null");
            return;
        }
        // Must start before the asynchronous callbacks try to post to the main thread.
        MainThreadUtil.getInstance().startMainHandler();

        // Sets the password encoding flag WatchHttpApi uses; loginGartaRelMD5 sets it true and the
        // other two entry points set it false.
        WatchHttpApi.setUseCustomEncodePassword(false);

        // Results come back through authenticationCallback, not through a return value.
        authenticate();
    }

    public void loginGartaRelMD5(String strPlatformUrl, String enterpriseId, String crmId, String crmIdPassword, String bindTel, String showName, boolean isTelExplicit, String extendNum, GartaRelManagerCallBacks gartaRelCallBacks) {
        //设置参数
        this.strPlatformUrl = strPlatformUrl;
        // Same flow as the nine-argument loginGartaRel except for the encoding flag set before
        // authenticate.
        this.enterpriseId = enterpriseId;
        this.crmId = crmId;
        this.crmIdPassword = crmIdPassword;
        this.bindTel = bindTel;
        this.showName = showName;
        this.isTelExplicit = isTelExplicit;
        this.extendNum = extendNum;
        this.gartaRelManagerCallBacks = gartaRelCallBacks;

        if (crmIdPassword == null) {
            sendLoginOnError("crm id password 为 null");
            return;
        }
        MainThreadUtil.getInstance().startMainHandler();

        WatchHttpApi.setUseCustomEncodePassword(true);

        authenticate();
    }

    public void loginGartaRel(String strPlatformUrl, String enterpriseId, String crmId, String crmIdPassword, String bindTel, String showName, boolean isTelExplicit, String extendNum, GartaRelManagerCallBacks gartaRelCallBacks) {
        //设置参数
        this.strPlatformUrl = strPlatformUrl;
        // Same as the first overload but also stores the given extension number, which
        // authenticate then sends.
        this.enterpriseId = enterpriseId;
        this.crmId = crmId;
        this.crmIdPassword = crmIdPassword;
        this.bindTel = bindTel;
        this.showName = showName;
        this.isTelExplicit = isTelExplicit;
        this.extendNum = extendNum;
        this.gartaRelManagerCallBacks = gartaRelCallBacks;

        if (crmIdPassword == null) {
            sendLoginOnError("crm id password 为 null");
            return;
        }
        MainThreadUtil.getInstance().startMainHandler();

        WatchHttpApi.setUseCustomEncodePassword(false);

        authenticate();
    }

    /**
     * 传入语音验证码进行确认登录
     *
     * @param code
     */
    public void confirmVerificationCode(String code) {
        // A null code is dropped with no callback, so the app gets no result for it.
        if (code != null)
            startConfirmVerificationCode(code);
    }


    private void authenticate() {
        // Without a network, NET_ERROR goes to onNext and no request is sent.
        if (!GartaRelNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }
        // The shared authenticationCallback field handles the response and decides between
        // verification and direct login.
        WatchHttpApi.authenticate(strPlatformUrl, enterpriseId, crmId, crmIdPassword, bindTel, extendNum, authenticationCallback);
    }

    /**
     * Asks the platform to start voice verification; on result "0" the app receives
     * AUTHENTICATE_NEED_VOICE_VERIFICATION and should collect the code for
     * confirmVerificationCode.
     */
    private void startVerification() {
        if (!GartaRelNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }
        WatchHttpApi.verification(strPlatformUrl, enterpriseId, crmId, crmIdPassword, cnoNum, bindTel, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                try {
                    // A transport exception takes priority over any body, and a null body is
                    // reported separately; both stop further parsing.
                    if (e != null) {
                        LogUtils.e("/agentTel/verification: " + e);
                        if (result != null) {
                            LogUtils.e("result: " + result);
                        }
                        sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(), e.toString()));
                        return;
                    } else if (result == null) {
                        LogUtils.e("/agentTel/verification result null error");
                        sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(), "/agentTel/verification result null error"));
                        return;
                    }
                    LogUtils.i("onCompleted: " + result);
                    // A missing "result" or "description" key throws JSONException, which the
                    // catch below turns into a verification error.
                    String resultCode = result.getString("result");
                    if ("0".equals(resultCode)) {
                        sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_NEED_VOICE_VERIFICATION.getCode(), ResultCode.AUTHENTICATE_NEED_VOICE_VERIFICATION.getMsg()));
                    } else {
                        sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(), result.getString("description")));
                    }
                } catch (JSONException ex) {
                    sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_GET_VOICE_VERIFICATION_ERROR.getCode(), ex.toString()));
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Reloads the parameters saved with LOGIN_CHECK during authentication; if nothing is saved it
     * reports PARAMS_VERIFICATION_ERROR and sends no request.
     */
    private void startConfirmVerificationCode(String code) {
        if (!initParamsFromSp()) {
            sendLoginOnNext(new LoginResultBean(ResultCode.PARAMS_VERIFICATION_ERROR.getCode(), ResultCode.PARAMS_VERIFICATION_ERROR.getMsg()));
            return;
        }
        WatchHttpApi.confirmed(strPlatformUrl, enterpriseId, crmId, crmIdPassword, cnoNum, bindTel, code, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                try {
                    if (e != null) {
                        LogUtils.e("/agentTel/confirmed: " + e);
                        if (result != null) {
                            LogUtils.e("result: " + result);
                        }
                        sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_VOICE_VERIFICATION.getCode(), e.toString()));
                        return;
                    } else if (result == null) {
                        LogUtils.e("/agentTel/confirmed result null error");
                        sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_VOICE_VERIFICATION.getCode(), "/agentTel/confirmed result null error"));
                        return;
                    }
                    //响应含有密钥，只记录结果码
                    LogUtils.i("onCompleted: result=" + result.optString("result"));
                    String resultCode = result.getString("result");
                    if ("0".equals(resultCode)) {
                        // The confirm response itself becomes the login result, so its data object
                        // must carry the fields parseParams and the WebSocket setup read.
                        startLoginAgent(result);
                    } else {
                        sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_VOICE_VERIFICATION.getCode(), result.getString("description")));
                    }
                } catch (JSONException ex) {
                    sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_VOICE_VERIFICATION.getCode(), ex.toString()));
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Order: parse the parameters, save LOGIN_OK, report success, then build the WebSocket URL and
     * connect on the main thread.
     */
    private void startLoginAgent(JSONObject result) {
        if (!GartaRelNetWorkUtil.isNetworkConnected(mContext)) {
            sendLoginOnNext(new LoginResultBean(ResultCode.NET_ERROR.getCode(), ResultCode.NET_ERROR.getMsg()));
            return;
        }
        // Fills cno, exten, passwords, secret and a random gateway URL from result.data before
        // they are saved.
        parseParams(result);
        // Saved before onNext is posted, so a call() made from the success callback already sees
        // status LOGIN_OK.
        updateParamsToSp(LOGIN_OK);
        sendLoginOnNext(new LoginResultBean(ResultCode.SUCCESS.getCode(), "登录成功", cnoNum));
        try {
            // If data is missing, the catch below only prints the error; success has already been
            // reported but no WebSocket is opened.
            JSONObject data = result.getJSONObject("data");


            String cookieValue = "";
            String cookieName = "";
            String websocketUrl = "";
            String token = "";

            if (data.has("cookieValue")) {
                cookieValue = data.getString("cookieValue");
            }

            if (data.has("cookieName")) {
                cookieName = data.getString("cookieName");
            }


            // An empty cookie adds no query string; cookie "abc" gives "?token=abc", which is
            // appended to websocketUrl.
            if (!cookieValue.isEmpty()) {
                token = "?token=" + cookieValue;
            }

            // Without websocketUrl the messenger receives an empty URL, even when a token exists.
            if (data.has("websocketUrl")) {
                websocketUrl = data.getString("websocketUrl") + token;
            }

            // Copies into effectively final locals so the anonymous Runnable can capture them.
            String finalWebsocketUrl = websocketUrl;
            String finalCookieName = cookieName;
            String finalCookieValue = cookieValue;

            MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Closes any earlier connection first, so repeated logins never leave two
                    // messengers open.
                    if (incomingWebSocketMessenger != null) {
                        incomingWebSocketMessenger.logoutWebSocket();
                    }
                    incomingWebSocketMessenger = new IncomingWebSocketMessenger(mContext,
                            finalWebsocketUrl, new IIncomingMessageListener() {
                        @Override
                        public void onError(String message) {
                            //登陆失败
                            if (null != message && message.startsWith("web client connect error")) {
                                // Connection errors starting with this prefix are also reported to
                                // the login callbacks as LOGIN_FAILED; every error is still
                                // forwarded below.
                                sendLoginOnError("errorCode:" + ResultCode.LOGIN_FAILED.getCode()
                                        + "\nerrMsg:" +  ResultCode.LOGIN_FAILED.getMsg());
                            }
                            // Listener forwarding reads the field at message time, so a listener
                            // set later still receives messages.
                            if (null != iIncomingMessageListener) {
                                iIncomingMessageListener.onError(message);
                            }
                        }

                        @Override
                        public void onMessage(String message) {
                            if (null != iIncomingMessageListener) {
                                iIncomingMessageListener.onMessage(message);
                            }
                        }

                        @Override
                        public void onWebSocketMessage(String message) {
                            if (null != iIncomingMessageListener) {
                                iIncomingMessageListener.onWebSocketMessage(message);
                            }
                        }
                    }, enterpriseId, cnoNum, bindTel, finalCookieName, finalCookieValue);

                    // The connection starts only after the messenger is fully built on the main
                    // thread.
                    incomingWebSocketMessenger.connect();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化 Login 参数
     *
     * @return true 存在缓存且值可用
     */
    private boolean initParamsFromSp() {
        // Returns false and changes nothing when no bean is saved; otherwise it overwrites every
        // session field from the saved copy.
        GartaRelSpObjectUtils sp = new GartaRelSpObjectUtils(mContext);
        GartaRelLoginInfoBean info = sp.getObject("GartaRelSpParams", GartaRelLoginInfoBean.class);
        if (info != null) {
            strPlatformUrl = info.getStrPlatformUrl();
            enterpriseId = info.getEnterpriseId();
            crmId = info.getCrmId();
            crmIdPassword = info.getCrmIdPassword();
            bindTel = info.getBindTel();
            showName = info.getShowName();
            isTelExplicit = info.isTelExplicit();
            extendNum = info.getExtendNum();
            cnoNum = info.getCnoNum();
            // Rebuilt from the loaded values instead of read from storage, using the same
            // concatenation as authentication.
            userId = enterpriseId + extendNum;
            extenPassword = info.getExtenPassword();
            apiSecret = info.getApiSecret();
            wssJanusUrl = info.getWssJanusUrl();
            audioParamsBean = info.getAudioParams();
            return true;
        }
        return false;
    }

    /**
     * 获取登录状态
     *
     * @return true login
     */
    public boolean getLoginStatusFromSp() {
        // The stored status must equal LOGIN_OK; LOGIN_CHECK after an unfinished verification and
        // LOGIN_EXIT after logout both give false.
        GartaRelSpObjectUtils sp = new GartaRelSpObjectUtils(mContext);
        GartaRelLoginInfoBean info = sp.getObject("GartaRelSpParams", GartaRelLoginInfoBean.class);
        if (info != null) {
            // Side effect: reloads every parameter into the fields, which call() relies on before
            // dialling.
            initParamsFromSp();
            return info.getStatus() == LOGIN_OK;
        }
        return false;
    }

    private void loginOutAgent() {
        // The three numeric arguments are passed as they stand; all results go to onNext of the
        // last login's callbacks.
        WatchHttpApi.logoutAgent(strPlatformUrl, enterpriseId, crmId, crmIdPassword, cnoNum, 1, 1, 1, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                try {
                    if (e != null) {
                        LogUtils.e("/agent/logout: " + e);
                        if (result != null) {
                            LogUtils.e("result: " + result);
                        }
                        sendLoginOnNext(new LoginResultBean(ResultCode.LOGOUT_FAILED.getCode(), e.toString()));
                        return;
                    } else if (result == null) {
                        LogUtils.e("/agent/logout result null error");
                        sendLoginOnNext(new LoginResultBean(ResultCode.LOGOUT_FAILED.getCode(), "/agent/logout result null error"));
                        return;
                    }

                    LogUtils.i("onCompleted: " + result);
                    String resultCode = result.getString("result");
                    if ("0".equals(resultCode)) {
                        // Only the saved status changes to LOGIN_EXIT; the credentials stay stored
                        // for a later confirm or login.
                        updateParamsToSp(LOGIN_EXIT);
                        sendLoginOnNext(new LoginResultBean(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMsg()));
                    } else {
                        sendLoginOnNext(new LoginResultBean(ResultCode.LOGOUT_FAILED.getCode(), result.getString("description")));
                    }
                } catch (JSONException ex) {
                    sendLoginOnNext(new LoginResultBean(ResultCode.LOGOUT_FAILED.getCode(), ex.toString()));
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 退出登录
     *
     * @param callBacks
     */
    @Deprecated
    public void loginOutGartaRel(GartaRelManagerCallBacks callBacks) {
        // Results arrive at the GartaRelManagerCallBacks registered by the most recent login call.
        loginOutAgent();
    }

    /**
     * 退出WebSocket
     */
    public void logoutWebSocket() {
        // Closes the WebSocket and marks the saved status LOGIN_EXIT without calling the platform
        // logout request.
        if (null != incomingWebSocketMessenger) {
            incomingWebSocketMessenger.logoutWebSocket();
        }
        updateParamsToSp(LOGIN_EXIT);
    }

    /**
     * 获取AXB的虚拟分机
     * @param phoneNumber
     * @param requestId
     * @param arg
     */
    private void getXPhoneNumber(String phoneNumber,String requestId,Map<String,String> arg) {
        // Requests an AXB number binding; on success it dials through the six-argument overload
        // with the returned telA and telX.
        WatchHttpApi.getXPhoneNumber(strPlatformUrl, phoneNumber, enterpriseId, crmId, crmIdPassword, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                try {
                    if (e != null) {
                        LogUtils.e("/axb/bindNumber: " + e);
                        if (result != null) {
                            LogUtils.e("result: " + result);
                        }
                        // Failures go both to the login callbacks and to onEventChange as
                        // "callGetAXBError".
                        sendLoginOnNext(new LoginResultBean(ResultCode.ERROR.getCode(), e.toString()));
                        instance.onEventListener.onEventChange("callGetAXBError", e.toString());
                        return;
                    } else if (result == null) {
                        LogUtils.e("/axb/bindNumber result null error");
                        sendLoginOnNext(new LoginResultBean(ResultCode.ERROR.getCode(), "/axb/bindNumber result null error"));
                        instance.onEventListener.onEventChange("callGetAXBError", "/axb/bindNumber result null error");
                        return;
                    }

                    LogUtils.i("onCompleted: " + result);
                    String resultCode = result.getString("result");
                    if ("0".equals(resultCode)) {
                        JSONObject jsonObject = result.getJSONObject("data");
                        // Missing telA or telX become empty strings instead of failing the call.
                        String telA = jsonObject.has("telA") ? jsonObject.getString("telA") : "";
                        String telX = jsonObject.has("telX") ? jsonObject.getString("telX") : "";
                        // Dialling moves to the main thread, off the HTTP callback thread.
                        MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                call(cnoNum, telA, telX, phoneNumber, requestId,arg);
                            }
                        });
                    } else {
                        instance.onEventListener.onEventChange("callGetAXBError", result.getString("description"));
                    }
                } catch (JSONException ex) {
                    // Malformed JSON is reported with a localized message instead of the parser
                    // text.
                    instance.onEventListener.onEventChange("callGetAXBError", mContext.getResources().getString(R.string.call_get_axb_error));
                    ex.printStackTrace();
                }
            }
        });
    }

    private synchronized void call(String callerNumber, String obClid, String phoneNumber, String uuid, Map<String,String> arg) {
        // Returns without a callback of its own; checkRepeatCall has already reported the refusal.
        if (checkRepeatCall())
            return;
        //start service
        startService();

        // The handle is built from the current fields, so the parameters must already be loaded,
        // as the public call does through getLoginStatusFromSp.
        if (phoneMessageHandle == null)
            createHandle();

        if (phoneMessageHandle != null) {
            phoneMessageHandle.call(callerNumber, obClid, phoneNumber, uuid,arg);
        }
    }

    private synchronized void call(String callerNumber, String telA, String telX, String phoneNumber, String uuid, Map<String,String> arg) {
        // AXB variant of the direct-dial path: same repeat check, service start and lazy handle
        // creation.
        if (checkRepeatCall())
            return;
        startService();

        if (phoneMessageHandle == null)
            createHandle();

        if (phoneMessageHandle != null) {
            phoneMessageHandle.call(callerNumber, telA, telX, phoneNumber, uuid, arg);
        }
    }

    private boolean checkRepeatCall() {
        // Any existing handle counts as an active call; the app is told through a "repeatCall"
        // event when a listener exists.
        if (phoneMessageHandle != null) {
            if (instance.onEventListener != null)//不等于空则回调错误
                MainThreadUtil.getInstance().runOnUIThread(() -> {
                    instance.onEventListener.onEventChange("repeatCall", mContext.getResources().getString(R.string.call_can_not_repeat));
                });
            return true;
        }
        return false;
    }

    /**
     * Writes the saved login bean in one of three ways and returns whether a write happened;
     * unknown statuses return false.
     */
    private boolean updateParamsToSp(int status) {
        GartaRelSpObjectUtils sp = new GartaRelSpObjectUtils(mContext);
        GartaRelLoginInfoBean loginInfoBean;
        switch (status) {
            // Only isTelExplicit changes in an existing bean; it returns false when nothing is
            // saved yet.
            case LOGIN_UPDATE:
                loginInfoBean = sp.getObject("GartaRelSpParams", GartaRelLoginInfoBean.class);
                if (loginInfoBean != null) {
                    loginInfoBean.setTelExplicit(isTelExplicit);
                    return sp.setObject("GartaRelSpParams", loginInfoBean);
                }
                break;
            case LOGIN_OK:
            // Replaces the saved bean with all current fields and the given status, and keeps the
            // audio parameters only when present.
            case LOGIN_CHECK:
                loginInfoBean = new GartaRelLoginInfoBean(status, strPlatformUrl, enterpriseId,
                        crmId, crmIdPassword, bindTel, showName, isTelExplicit, wssJanusUrl,
                        extendNum, extenPassword, cnoNum, apiSecret, userId);
                if (audioParamsBean != null) {
                    loginInfoBean.setAudioParams(audioParamsBean);
                }
                return sp.setObject("GartaRelSpParams", loginInfoBean);
            case LOGIN_EXIT:
                // Only the status changes; the other parameters stay so a later check can still
                // load them.
                loginInfoBean = sp.getObject("GartaRelSpParams", GartaRelLoginInfoBean.class);
                if (loginInfoBean != null) {
                    loginInfoBean.setStatus(status);
                    return sp.setObject("GartaRelSpParams", loginInfoBean);
                }
                break;
        }
        return false;
    }

    public String getStrPlatformUrl() {
        return strPlatformUrl;
    }

    /**
     * Posted with LOGIN_UPDATE, which handler sends to onNext, so o must be a LoginResultBean.
     */
    private void sendLoginOnNext(Object o) {
        Message message = Message.obtain();
        message.what = LOGIN_UPDATE;
        message.obj = o;
        handler.sendMessage(message);
    }

    /**
     * Posted with LOGIN_OK, which handler sends to onError, so o must be a String.
     */
    private void sendLoginOnError(Object o) {
        Message message = Message.obtain();
        message.what = LOGIN_OK;
        message.obj = o;
        handler.sendMessage(message);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so that
     * thread needs a Looper and the callbacks run there.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOGIN_OK:
                    if (gartaRelManagerCallBacks != null) {
                        // Drops the message when no callbacks are registered; the cast needs a
                        // String.
                        gartaRelManagerCallBacks.onError((String) msg.obj);
                    }
                    break;
                case LOGIN_UPDATE:
                    if (gartaRelManagerCallBacks != null) {
                        gartaRelManagerCallBacks.onNext((LoginResultBean) msg.obj);
                    }
                    break;
            }
        }
    };
    /**
     * 验证登录 Callback
     */
    private final AsyncHttpClient.JSONObjectCallback authenticationCallback = new AsyncHttpClient.JSONObjectCallback() {
        // Entry point for the authenticate response: it checks errors, stores the session fields,
        // then goes to voice verification or straight to login.
        @Override
        public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
            try {
                //判断是否可以正常返回数据
                if (e != null) {
                    LogUtils.e("/app/authenticate: " + e);
                    if (result != null) {
                        LogUtils.e("result: " + result);
                    }
                    sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_FAILED.getCode(), e.toString()));
                    return;
                } else if (result == null) {
                    LogUtils.e("/app/authenticate result null error");
                    sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_FAILED.getCode(), "/app/authenticate result null error"));
                    return;
                }
                //响应含有密钥和分机密码，只记录结果码
                LogUtils.i("onCompleted: result=" + result.optString("result"));
                String resultCode = result.getString("result");
                if ("0".equals(resultCode)) {
                    JSONObject data = result.getJSONObject("data");
                    // An empty extension means the account cannot place calls and is reported as
                    // AUTHENTICATE_NO_EXTENSION_ERROR; a missing key throws into the catch.
                    if (data.getString("exten").isEmpty()) {
                        sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_NO_EXTENSION_ERROR.getCode(), ResultCode.AUTHENTICATE_NO_EXTENSION_ERROR.getMsg()));
                    } else {
                        extendNum = data.getString("exten");
                        cnoNum = data.getString("cno");
                        userId = enterpriseId + extendNum;
                        extenPassword = data.getString("extenPassword");
                        apiSecret = data.getString("secretKey");
                        // Null when the response lists no gateways, and that null is later saved
                        // and passed to PhoneMessageHandle.
                        wssJanusUrl = getWssUrl(data);
                        if (data.has("audioParams")) {
                            saveAudioParams(data.getJSONObject("audioParams"));
                        } else {
                            // Cleared so audio parameters from an earlier login are not reused.
                            audioParamsBean = null;
                        }

                        // Saving with LOGIN_CHECK lets startConfirmVerificationCode reload these
                        // parameters later, while getLoginStatusFromSp still reports not logged
                        // in.
                        if ("1".equals(data.getString("isTelVerify"))) {
                            //需要语音验证码确认
                            updateParamsToSp(LOGIN_CHECK);
                            startVerification();
                        } else {
                            startLoginAgent(result);
                        }
                    }
                } else {
                    sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_FAILED.getCode(), result.getString("description")));
                }
            } catch (JSONException ex) {
                LogUtils.e("JSON 解析错误：" + ex);
                // The message includes the whole response body to help diagnose the bad JSON.
                sendLoginOnNext(new LoginResultBean(ResultCode.AUTHENTICATE_FAILED.getCode(), "authenticate JSON 解析错误，请检查 JSON 内容:\n" + result));
                //解析出现异常，JSON 内容应该不太正确
                ex.printStackTrace();
            }
        }
    };

    public boolean isSpeakerphoneEnabled() {
        // Reports false when no call is active.
        if (phoneMessageHandle != null) {
            return phoneMessageHandle.isSpeakerphoneEnabled();
        }
        return false;
    }

    public void setDebug(boolean enable) {
        // Applies only to the current call's handle; with no active call nothing changes.
        if (phoneMessageHandle != null) {
            phoneMessageHandle.setDebug(enable);
        }
    }

    public boolean setTelExplicit(boolean explicit) {
        // The field changes even when no bean is saved, in which case the method returns false and
        // nothing is persisted.
        isTelExplicit = explicit;
        return updateParamsToSp(LOGIN_UPDATE);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The native side is released when the object is collected, after the superclass finalizer
        // runs.
        native_finalize();
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile GartaRel instance;

    // save audio params!


    private void saveAudioParams(JSONObject audioParams) {
        // All four keys are required; if any is missing, the error is only logged and
        // audioParamsBean keeps its previous value.
        try {
            LogUtils.i("saveAudioParams: " + audioParams.toString());
            String googEchoCancellation = audioParams.getString("googEchoCancellation");
            String googAutoGainControl = audioParams.getString("googAutoGainControl");
            String googHighpassFilter = audioParams.getString("googHighpassFilter");
            String googNoiseSuppression = audioParams.getString("googNoiseSuppression");
            GartaRelLoginInfoBean.AudioParamsBean bean = new GartaRelLoginInfoBean.AudioParamsBean();
            bean.setGoogAutoGainControl(googAutoGainControl);
            bean.setGoogEchoCancellation(googEchoCancellation);
            bean.setGoogHighpassFilter(googHighpassFilter);
            bean.setGoogNoiseSuppression(googNoiseSuppression);
            // Assigned only after all four values were read, so a partial bean is never stored.
            audioParamsBean = bean;
        } catch (JSONException e) {
            LogUtils.e("saveAudioParams: " + e);
        }
    }

    public GartaRelLoginInfoBean.AudioParamsBean getAudioParamsBean() {
        // Null until an authentication response or the cache supplies audio parameters.
        return audioParamsBean;
    }

    private void createHandle() {
        // Each callback runs off the main thread and re-posts to the listener there, and error or
        // destroy events also end the call.
        phoneMessageHandle = new PhoneMessageHandle(new GartaRelCallBacks() {
            @Override
            public void onEventMessage(String event) {
                // Events without data reach the app with an empty params string.
                if (instance.onEventListener != null)
                    MainThreadUtil.getInstance().runOnUIThread(() -> {
                        instance.onEventListener.onEventChange(event, "");
                    });
            }

            @Override
            public void onEventMessage(String event, String name) {
            }

            @Override
            public void onParamsMessage(String event, String params) {
                // Events are dropped when no listener is set, and the state updates below then do
                // not run either.
                if (instance.onEventListener != null)
                    MainThreadUtil.getInstance().runOnUIThread(() -> {
                        try {
                            instance.onEventListener.onEventChange(event, params);
                            // Media statistics are both reported to the app and sent back through
                            // the handle.
                            if ("mediaStatInfo".equals(event)) {
                                LogUtils.i("onParamsMessage: ");
                                if (null != phoneMessageHandle) {
                                    phoneMessageHandle.sendMediaInfoMessage(params);
                                }
                            }
                            if ("accepted".equals(event)) {//会话成功
                                isAcceptedSession = true;
                            }
                            // The params of a createdSession event hold the session id, which is
                            // stored on the active handle.
                            if("createdSession".equals(event)){//会话建立 保存session_id
                                if(phoneMessageHandle!=null){
                                    phoneMessageHandle.setCurSessionId(params);
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    });
            }

            @Override
            public void onError(String error) {
                // With no listener it returns before hangup, so the call is not ended by this
                // path.
                if (instance.onEventListener == null) return;
                hangup();
                MainThreadUtil.getInstance().runOnUIThread(() -> {
                    instance.onEventListener.onError(error);
                });
            }

            @Override
            public void onDestroy() {
                if (instance.onEventListener == null) return;
                // Ends the call and releases the handle before it tells the app the session was
                // destroyed.
                hangup();
                MainThreadUtil.getInstance().runOnUIThread(() -> {
                    instance.onEventListener.onDestroy();
                });
            }
        }, mContext, wssJanusUrl, userId, extenPassword, showName, apiSecret, strPlatformUrl, crmIdPassword, audioParamsBean);
    }

    /**
     * Stops the notification service, then ends the call on a separate thread so the caller is not
     * blocked by the handle's hangup.
     */
    public synchronized void hangup() {
        stopService();
        if (phoneMessageHandle != null) {
            ExecutorService hangupExecutor = Executors.newSingleThreadExecutor();
            hangupExecutor.execute(new Runnable() {
                // Captures the current handle so clearing the field below does not affect the
                // queued task.
                private final PhoneMessageHandle handle = phoneMessageHandle;

                @Override
                public void run() {
                    handle.hangup();
                }
            });
            // shutdown lets the queued hangup finish, after which the thread ends.
            hangupExecutor.shutdown();
            // Cleared at once, so checkRepeatCall allows a new call even while the old hangup is
            // still running.
            phoneMessageHandle = null;
            isAcceptedSession = false;
        }
    }


    public void setEnableSpeakerphone(boolean enableSpeakerphone) {
        // Has no effect when no call is active.
        if (phoneMessageHandle != null) {
            phoneMessageHandle.setEnableSpeakerphone(enableSpeakerphone);
        }
    }

    public void sendDTMF(String number, int duration, int gap) {
        // Runs on the main thread and checks the handle there, so a call that ended in between is
        // skipped.
        MainThreadUtil.getInstance().runOnUIThread(() -> {
            if (phoneMessageHandle != null) {
                phoneMessageHandle.insertDtmf(number, duration, gap);
            }
        });
    }

    /**
     * Throws RuntimeException for a null context, empty name or key, or a licence file missing
     * appId, encryptedLicense or signature; a null name or key throws NullPointerException from
     * isEmpty.
     */
    public synchronized void setSDKLisence(Context context, String lisName, String userKey) {
        //设置证书
        if (context == null) throw new RuntimeException("TiPhone设置证书需要Context");
        licenseName = lisName;
        licenseUserKey = userKey;
        if (licenseName.isEmpty() || licenseUserKey.isEmpty())
            throw new RuntimeException("TiPhone设置证书需要lisenceName和UserKey");
        // Reads the licence JSON through readFileUtils; a parse failure becomes the same format
        // RuntimeException.
        String res = readFileUtils.getJson(licenseName, context);
        try {
            JSONObject jsonObject = new JSONObject(res);
            // optString with a null fallback returns null only when the key is absent, which is
            // what the checks below test.
            String appId = jsonObject.optString("appId", null);
            if (appId == null) throw new RuntimeException("TiPhone证书格式不正确");
            String encryptedLicense = jsonObject.optString("encryptedLicense", null);
            if (encryptedLicense == null) throw new RuntimeException("TiPhone证书格式不正确");
            String licenseDataSignature = jsonObject.optString("signature", null);
            if (licenseDataSignature == null) throw new RuntimeException("TiPhone证书格式不正确");
            // Verification is done natively with the user key; nothing is returned to Java.
            checkLisence(appId, encryptedLicense, licenseDataSignature, licenseUserKey);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("TiPhone证书格式不正确");
        }
    }

    public void setSessionId(String session_id){
        //设置session_id
        if(phoneMessageHandle!=null){
            phoneMessageHandle.setCurSessionId(session_id);
        }
    }

    //是否接听
    private boolean getSessionStatus() {
        return isAcceptedSession;
    }

    public void setMicrophoneMute(boolean mute) {
        // Only affects the active call's handle.
        if (phoneMessageHandle != null) {
            phoneMessageHandle.setMicrophoneMute(mute);
        }
    }

    private static native void native_init();

    //native_setup
    private native void native_setup(Object weak_this);

    //native_finalize
    private native void native_finalize();

    // check 证书
    private native void checkLisence(String appId, String encryptedLicense, String licenseDataSignature, String userKey);

    // native 事件转发
    private static void postEventFromNative(Object weak_thiz, int what, long l) {
        // Native code passes a WeakReference, so an instance that was already collected makes the
        // event drop silently.
        GartaRel mp = (GartaRel) ((WeakReference) weak_thiz).get();
        if (mp == null)
            return;

        mp.postStreamingEvent(what, l);
    }

    /**
     * Splits the 64-bit value across two int fields: l = (5L << 32) | 3 gives arg1 5 and arg2 3.
     */
    private void postStreamingEvent(int what, long l) {
        Handler mEventHandler = GartaRelEventHandler.getInst();
        // The message carries this instance as obj, and the what code is passed through unchanged.
        Message msg = mEventHandler.obtainMessage(what, this);
        msg.arg1 = (int) (l >> 32);
        msg.arg2 = (int) l;
        mEventHandler.sendMessage(msg);
    }

    private native String getGateWayUrl(int type);

    //for service
    private synchronized void stopService() {
        // Does nothing unless startService ran, and clearing the intent makes a second call
        // harmless.
        if (serviceIntent != null) {
            mContext.stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    private synchronized void startService() {
        // Builds a new intent on every call, so the stored one always matches the most recent
        // start.
        serviceIntent = new Intent(mContext, JanusNotificationService.class);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startService(serviceIntent);
    }

    private long mNativeContext;

}
