/*
 * Runs one softphone call over JanusServer and gathers report data for it. The call and callIVR
 * overloads store the parties for one of three call shapes, ensure a request id and validate the
 * user fields, and only then connect. onSessionCreationSuccess attaches a JanusPluginCallbacks and
 * starts a 5-second stats timer that acts only after an "accepted" event. JanusServer reports back
 * through the callback methods, which release and notify gartaRelCallBacks, mostly on the UI
 * thread. Key presses, signals and socket errors build up in JSON buffers that are posted to
 * strPlatformUrl: media data on each sendMediaInfoMessage, call data when the socket closes.
 */
package com.sytenix.janussdk.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.sytenix.janussdk.JanusServer;
import com.sytenix.janussdk.bean.PressKeyBean;
import com.sytenix.janussdk.bean.GartaRelLoginInfoBean;
import com.sytenix.janussdk.utils.LogUtils;
import com.sytenix.janussdk.utils.MainThreadUtil;
import com.sytenix.janussdk.utils.SdkMd5Utils;
import com.sytenix.janussdk.utils.SystemUtil;
import com.sytenix.janussdk.utils.GartaRelNetWorkUtil;
import com.sytenix.janussdk.watch.WatchHttpApi;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;

/**
 * Bridges JanusServer callbacks to GartaRelCallBacks and gathers per-call report data (call, media,
 * key presses, signals, socket errors) for the platform.
 */
public class PhoneMessageHandle implements IPhoneMessageHandleCallbacks {
    private final GartaRelCallBacks gartaRelCallBacks;
    private final Context mContext;
    private final JanusServer janusServer;
    private JanusPluginCallbacks janusPluginCallbacks;
    private final String account_user_password;
    private final String account_show_name;
    private final String strPlatformUrl;
    private final String crmIdPassword;
    /**
     * Each call overload sets the fields of its own shape and nulls the rest, so checkInputParams
     * and the getters can tell which shape is active: telA/telB for a two-party call, obClid for a
     * caller-id call, customerNumber/telTrunk for IVR.
     */
    private String telA, telB, cno, customerNumber, obClid, telX, telTrunk, curSessionId;
    private String requestUId;
    /**
     * Static, so each new instance overwrites the value that every other instance reads;
     * putCommonParameters splits it at character 7.
     */
    public static String account_user_id;
    public static String apiSecret = "";
    private final GartaRelLoginInfoBean.AudioParamsBean audioParamsBean;

    // For 网络质量反馈上报
    private JSONObject callData, mediaData;
    /**
     * Only pressKeyRecord has a value before the first call; callData, mediaData, signalRecord and
     * socketErrorRecord stay null until initReportLogParameters runs on a successful
     * checkInputParams.
     */
    private JSONArray pressKeyRecord = new JSONArray(), signalRecord, socketErrorRecord;

    public PhoneMessageHandle(GartaRelCallBacks gartaRelCallBacks, Context context, String janusWebsocket, String account_user_id,
                              String account_user_password, String account_show_name, String apiSecret,
                              String strPlatformUrl, String crmIdPassword, GartaRelLoginInfoBean.AudioParamsBean audioParamsBean) {
        this.gartaRelCallBacks = gartaRelCallBacks;
        this.mContext = context;
        PhoneMessageHandle.account_user_id = account_user_id;
        this.account_user_password = account_user_password;
        this.account_show_name = account_show_name;
        PhoneMessageHandle.apiSecret = apiSecret;
        this.strPlatformUrl = strPlatformUrl;
        this.crmIdPassword = crmIdPassword;
        this.audioParamsBean = audioParamsBean;

        // JanusServer gets this object as its callback sink, so session, error and event
        // notifications come back through the IPhoneMessageHandleCallbacks methods below.
        janusServer = new JanusServer(this, janusWebsocket, audioParamsBean, gartaRelCallBacks);
        janusServer.initializeMediaContext(mContext, EglBase.create());
    }

    //<Parameter check>
    private final int userFieldMaxCount = 5;
    /**
     * Limits for user_variable: at most 5 entries, keys up to 20 characters, values up to 1000
     * characters.
     */
    private final int userFieldMaxKeyLength = 20;
    private final int userFieldMaxValueLength = 1000;
    private Map<String, String> userField;

    /**
     * Rejects with an event through onEventMessage and returns false on the first bad entry, so
     * connect is skipped. Key length is checked first, then the reserved names for the current
     * shape, then value length. IVR reserves "Customer-Number"; a two-party call reserves "Tel-A"
     * and "Tel-B"; a caller-id call reserves "obClid"; both non-IVR shapes also reserve
     * "Bind-CNO". A null map passes.
     */
    private boolean checkInputParams() {
        if (null != userField) {
            int index = 0;
            for (String key : userField.keySet()) {
                System.out.println("key= " + key + " and value= " + userField.get(key));
                if (key.length() > userFieldMaxKeyLength) {
                    onEventMessage("paramsKeyIncorrect");
                    return false;
                } else if (getCustomerNumber() != null && getTelTrunk() != null) {
                    if (key.equals("Customer-Number")) {
                        onEventMessage("paramsKeyUsed");
                        return false;
                    }
                } else {
                    if (getTelA() != null && getTelB() != null) {
                        if (key.equals("Tel-B") || key.equals("Tel-A")) {
                            onEventMessage("paramsKeyUsed");
                            return false;
                        }
                    } else if (key.equals("obClid")) {
                        onEventMessage("paramsKeyUsed");
                        return false;
                    }

                    if (key.equals("Bind-CNO")) {
                        onEventMessage("paramsKeyUsed");
                        return false;
                    }
                }
                if (userField.get(key).length() > userFieldMaxValueLength) {
                    onEventMessage("paramsValueIncorrect");
                    return false;
                }
                index++;
            }
            // The count is checked only after every entry has passed, so six valid entries give
            // index 6 > 5 and paramsMountIncorrect, while a bad key among them reports the key
            // error instead.
            if (index > userFieldMaxCount) {
                onEventMessage("paramsMountIncorrect");
                return false;
            }
        }
        // Report buffers are rebuilt only on success, so a rejected call leaves the previous
        // call's buffers (on a new instance, only an empty key-press record) in place.
        initReportLogParameters();
        return true;
    }

    /**
     * A null or blank id is replaced by the MD5 of a random UUID, then written into both reports
     * and sent to the app as paramRequestUniqueId. The NullPointerException catch covers callData
     * or mediaData still being null, as before the first successful checkInputParams.
     */
    private void checkRequestUniqueId() {
        if (null == requestUId || requestUId.trim().length() == 0) {
            this.requestUId = SdkMd5Utils.md5Encode(UUID.randomUUID().toString());
            MainThreadUtil.getInstance().runOnUIThread(() -> {
                try {
                    callData.put("uniqueId", requestUId);
                    mediaData.put("uniqueId", requestUId);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                gartaRelCallBacks.onParamsMessage("paramRequestUniqueId", requestUId);
            });
        }
    }
    //</Parameter check>

    //<WebRTC Init>
    public void call(@NonNull String cno, @NonNull String telA, @NonNull String telX, @NonNull String telB,
                     @Nullable String requestUId, @Nullable Map<String, String> user_variable) {
        // requestUId is stored before checkRequestUniqueId and userField before checkInputParams,
        // because both checks read these fields.
        this.telX = telX;
        this.cno = cno;
        this.telB = telB;
        this.telA = telA;
        this.obClid = null;
        this.customerNumber = null;
        this.telTrunk = null;
        this.requestUId = requestUId;
        checkRequestUniqueId();
        this.userField = user_variable;

        if (checkInputParams()) {
            janusServer.connect();
        }
    }

    public void call(@NonNull String cno, @Nullable String obClid, @NonNull String telX,
                     @Nullable String requestUId, @Nullable Map<String, String> user_variable) {
        this.telX = telX;
        this.cno = cno;
        this.obClid = obClid;
        this.telB = null;
        this.telA = null;
        this.customerNumber = null;
        this.telTrunk = null;
        this.requestUId = requestUId;
        checkRequestUniqueId();
        this.userField = user_variable;

        if (checkInputParams()) {
            janusServer.connect();
        }
    }

    /**
     * cno and telX are nulled here, so the agentNumer put in putCommonParameters and the
     * customerNumber overrides in the reports drop those keys for IVR calls.
     */
    public void callIVR(@NonNull String customerNumber, @NonNull String telTrunk,
                        @Nullable String requestUId, @Nullable Map<String, String> user_variable) {
        this.customerNumber = customerNumber;
        this.telX = null;
        this.telTrunk = telTrunk;
        this.userField = user_variable;
        this.requestUId = requestUId;
        checkRequestUniqueId();
        this.cno = null;
        this.obClid = null;
        this.telB = null;
        this.telA = null;

        if (checkInputParams()) {
            janusServer.connect();
        }
    }
    //</WebRTC Init>

    // Periodic SDK stats collection while a call is accepted
    private final long conversationTime = 0;
    /**
     * Set by the "accepted" event and cleared by release; the timer polls stats only while it is
     * true.
     */
    private boolean curSessionAccepted = false;
    /**
     * Created once per instance; release cancels it and nulls it, and nothing recreates it, so
     * polling cannot start again on this instance.
     */
    private Timer conversationTimer = new Timer();
    private TimerTask conversationTimerTask = new TimerTask() {
        public void run() {
            // Read into a local because release may null the field on another thread; the Timer
            // thread then posts message 101 so getSdkStat runs on the handler's thread.
            Handler handler = conversationHandler;
            if (handler != null) handler.sendEmptyMessage(101);
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler conversationHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 101) {
                if (curSessionAccepted) {
                    // Every 5 seconds, collect the SDK stats
                    getSdkStat();
                }
            }
        }
    };

    //<Get Janus Plugin>
    public JanusPluginCallbacks getJanusPluginCallbacks() {
        // Null until onSessionCreationSuccess; insertDtmf, getSdkStat and getIceServers all call
        // through it.
        return janusPluginCallbacks;
    }

    @Override
    public void onSessionCreationSuccess() {
        // A new plugin callback object is made for each session; the timer starts with no delay
        // and repeats every 5000 ms.
        this.janusPluginCallbacks = new JanusPluginCallbacks(this, mContext, account_user_id, account_user_password, account_show_name);
        janusServer.attach(janusPluginCallbacks);
        conversationTimer.schedule(conversationTimerTask, conversationTime, 5000);
    }

    //<Callback>
    @Override
    public void onCallbackError(String key, String errorMessage) {
        LogUtils.e(key + " --- " + errorMessage);
        // Server, plugin and socket failures release the call and then notify the app;
        // web_socket_close also sends the call report, built from this call's buffers, after
        // release. Keys not listed are only logged.
        switch (key) {
            case "janus_server":
            case "janus_server_attach_plugin":
            case "janus_server_create_session":
            case "janus_server_plugin_handle":
            case "janus_server_plugin_message":
            case "janus_plugin_callback_json":
                MainThreadUtil.getInstance().runOnUIThread(() -> {
                    release();
                    gartaRelCallBacks.onError(errorMessage);
                });
                break;
            case "web_socket":
                MainThreadUtil.getInstance().runOnUIThread(()->{
                    release();
                    gartaRelCallBacks.onParamsMessage("netIOFailed", "");
                });
                break;
            case "web_socket12":
                MainThreadUtil.getInstance().runOnUIThread(()->{
                    release();
                    gartaRelCallBacks.onParamsMessage("netIOFailedReport", errorMessage);
                });
                break;
            case "web_socket_close":
                MainThreadUtil.getInstance().runOnUIThread(()->{
                    release();
                    gartaRelCallBacks.onParamsMessage("netPeerClosed", "");
                    reportOperationLog();
                });
                break;
            case "janus_plugin_callback":
                // Unlike the cases above, release runs here on the calling thread, while the event
                // itself is posted to the UI thread.
                release();
                onEventMessage(errorMessage);

                if (errorMessage.equals("registration_failed")) {
                    // A failed registration is also logged as a peer hangup in the key-press
                    // record.
                    pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.hangup, "peer").toJson());
                }
                break;
            case "web_socket_error_report":
                try {
                    // errorMessage must be JSON object text; a parse failure is logged and the
                    // entry is dropped.
                    socketErrorRecord.put(new JSONObject(errorMessage));
                } catch (JSONException e) {
                    LogUtils.e("collectionSocketException: " + e.toString());
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        MainThreadUtil.getInstance().runOnUIThread(gartaRelCallBacks::onDestroy);
    }

    @Override
    public void onEventMessage(String event) {
        MainThreadUtil.getInstance().runOnUIThread(() -> {
            // Setting the flag before forwarding lets the next 5-second tick collect stats.
            if (event.equals("accepted")) {
                curSessionAccepted = true;
            }
            gartaRelCallBacks.onEventMessage(event);
        });
    }
    //<Callback>

    //<WebRTC operation>
    public void hangup() {
        // The hangup is recorded before the server acts, so it appears in the report even if the
        // hangup fails later.
        pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.hangup, "peer").toJson());
        janusServer.hangup();
    }

    public void insertDtmf(@NonNull String tones, int duration, int interToneGap) {
        janusPluginCallbacks.insertDtmf(tones, duration, interToneGap);
    }

    public void setEnableSpeakerphone(boolean enable) {
        // Speaker and mute entries carry the new state as "true" or "false".
        pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.speaker, String.valueOf(enable)).toJson());
        janusServer.setEnableSpeakerphone(enable);
    }

    public boolean isSpeakerphoneEnabled() {
        return janusServer.isSpeakerphoneEnabled();
    }

    public void setMicrophoneMute(boolean mute) {
        pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.mute, String.valueOf(mute)).toJson());
        janusServer.setMicrophoneMute(mute);
    }

    /**
     * Open and close the switch of the SDK debugging log
     *
     * @param enable true 打开，false 关闭
     */
    public void setDebug(boolean enable) {
        new LogUtils.Builder().setLogSwitch(enable);
    }
    //</WebRTC operation>

    //<Network Quality Reporting>
    private void initReportLogParameters() {
        // Builds fresh buffers for each validated call. The key-press record starts with a call
        // entry, so a call where the user mutes and hangs up records call, mute "true", hangup
        // "peer".
        callData = new JSONObject();
        mediaData = new JSONObject();
        pressKeyRecord = new JSONArray();
        signalRecord = new JSONArray();
        socketErrorRecord = new JSONArray();

        putCommonParameters(callData);
        putCommonParameters(mediaData);

        pressKeyRecord.put(new PressKeyBean(PressKeyBean.Type.call, "").toJson());
    }

    private void putCommonParameters(JSONObject jsonObject) {
        try {
            // customerNumber is null for non-IVR calls, and org.json removes a key put with a null
            // value.
            jsonObject.put("customerNumber", customerNumber);
            // An account id of "1234567abc" gives enterpriseId "1234567" and crmId "abc". An id
            // shorter than 7 characters throws, and the catch leaves out this key and all keys
            // after it.
            jsonObject.put("enterpriseId", account_user_id.substring(0, 7));
            jsonObject.put("crmId", account_user_id.substring(7));
            jsonObject.put("password", crmIdPassword);
            jsonObject.put("agentNumer", cno);
            jsonObject.put("platform", "Android-SDK-10.1.0");
        } catch (Exception e) {
            LogUtils.e("putCommonParameters: " + e.toString());
        }
    }

    public void setCurSessionId(String curSessionId) {
        this.curSessionId = curSessionId;
    }

    @Override
    public void reportMessageLog(JSONObject parameters) {
        // Signals are only collected here; they are sent in the call report when the socket
        // closes.
        signalRecord.put(parameters);
    }

    /**
     * Called by conversationHandler every 5 seconds while the call is accepted.
     */
    public void getSdkStat() {
        this.janusPluginCallbacks.getSdkStat();
    }

    @Override
    public void sendMediaInfoMessage(String mediaInfo) {
        // Only the keys present in mediaInfo are copied, and earlier values stay in mediaData, so
        // counters build up across reports within one call. mediaStat is stored under the key
        // "mediaInfo".
        try {
            JSONObject mediaInfoValue = new JSONObject(mediaInfo);
            if (mediaInfoValue.has("reConnectSocketCount")) {
                mediaData.put("reConnectSocketCount", mediaInfoValue.getInt("reConnectSocketCount"));
            }

            if (mediaInfoValue.has("closeSocketCount")) {
                mediaData.put("closeSocketCount", mediaInfoValue.getInt("closeSocketCount"));
            }

            if (mediaInfoValue.has("openSocketCount")) {
                mediaData.put("openSocketCount", mediaInfoValue.getInt("openSocketCount"));
            }

            if (mediaInfoValue.has("mediaStat")) {
                mediaData.put("mediaInfo", mediaInfoValue.getString("mediaStat"));
            }

            // Overrides the customerNumber set in putCommonParameters: telB when set, else
            // telX. For IVR both are null, and put(null) removes the key.
            if (telB == null) {
                mediaData.put("customerNumber", telX);
            } else {
                mediaData.put("customerNumber", telB);
            }
            mediaData.put("sessionId", curSessionId);
            mediaData.put("netType", GartaRelNetWorkUtil.getInstance(mContext).getNetworkType());
        } catch (JSONException e) {
            LogUtils.e("sendMediaInfoMessage: " + e.toString());
        }

        // The report is posted even when parsing failed, carrying whatever mediaData already
        // holds; the response is only logged.
        WatchHttpApi.reportWebrtcLog(strPlatformUrl, mediaData.toString(), new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                if (e != null) {
                    LogUtils.e("/app/mediaReport: " + e.toString());
                    if (null != result) {
                        LogUtils.e("result: " + result.toString());
                    }
                    return;
                }

                if (result == null) {
                    LogUtils.e("/app/mediaReport result null error");
                    return;
                }

                LogUtils.i("onCompleted: " + source.toString());
                if (source.code() == 200) {
                    LogUtils.i("postSdkLog: " + result.toString());
                } else {
                    LogUtils.e("postSdkLog: " + source.message());
                }
            }
        });
    }

    /**
     * Adds the collected arrays, session, network and device details to callData and posts it; the
     * audio settings are added only when an audioParamsBean was supplied.
     */
    private void reportOperationLog() {
        try {
            callData.put("pressKeyRecord", pressKeyRecord);
            callData.put("signalRecord", signalRecord);
            callData.put("socketErrorRecord", socketErrorRecord);
            callData.put("sessionId", curSessionId);
            callData.put("netType", GartaRelNetWorkUtil.getInstance(mContext).getNetworkType());
            callData.put("systemVersion", SystemUtil.getSystemVersion());
            callData.put("systemModel", SystemUtil.getSystemModel());
            callData.put("systemDeviceBrand", SystemUtil.getDeviceBrand());

            if (telB == null) {
                callData.put("customerNumber", telX);
            } else {
                callData.put("customerNumber", telB);
            }

            if (audioParamsBean != null) {
                callData.put("googNoiseSuppression", audioParamsBean.getGoogNoiseSuppression());
                callData.put("googEchoCancellation", audioParamsBean.getGoogEchoCancellation());
                callData.put("googAutoGainControl", audioParamsBean.getGoogAutoGainControl());
                callData.put("googHighpassFilter", audioParamsBean.getGoogHighpassFilter());
            }
        } catch (JSONException e) {
            LogUtils.e("sendMediaInfoMessage: " + e.toString());
        }

        WatchHttpApi.reportOperationLog(strPlatformUrl, callData.toString(), new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
                if (e != null) {
                    LogUtils.e("/app/actionReport: " + e.toString());
                    if (null != result) {
                        LogUtils.e("result: " + result.toString());
                    }
                    return;
                }

                if (result == null) {
                    LogUtils.e("/app/actionReport result null error");
                    return;
                }

                if (source.code() == 200) {
                    LogUtils.i("postSdkLog: " + result.toString());
                } else {
                    LogUtils.e("postSdkLog: " + source.message());
                }
            }
        });
    }
    //</Network Quality Reporting>

    @Override
    public void release() {
        // Nulling the handler stops further posts from the task, and clearing curSessionAccepted
        // makes any 101 message already queued skip getSdkStat. The null check lets the several
        // error paths call release more than once without touching the cancelled timer again.
        if (conversationTimer != null) {
            conversationTimer.cancel();
            conversationTimer = null;
        }
        conversationTimerTask = null;
        conversationHandler = null;
        curSessionAccepted = false;
        janusServer.release();
    }

    @NonNull
    @Override
    public List<PeerConnection.IceServer> getIceServers() {
        // Needs a plugin callback object, so it is valid only after onSessionCreationSuccess.
        return janusPluginCallbacks.getIceServers();
    }

    @Nullable
    @Override
    public String getCno() {
        return cno;
    }

    @Nullable
    @Override
    public String getCustomerNumber() {
        return customerNumber;
    }

    @Nullable
    @Override
    public String getTelA() {
        return telA;
    }

    @Nullable
    @Override
    public String getTelB() {
        return telB;
    }

    @Nullable
    @Override
    public String getTelTrunk() {
        return telTrunk;
    }

    @Nullable
    @Override
    public String getObClid() {
        return obClid;
    }

    @NonNull
    @Override
    public String getTelX() {
        return telX;
    }

    @Nullable
    @Override
    public String getRequestUId() {
        return requestUId;
    }

    @Nullable
    @Override
    public String getSessionId() {
        return curSessionId;
    }

    @Nullable
    @Override
    public Map<String, String> getUserField() {
        return userField;
    }
}
