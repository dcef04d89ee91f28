/*
 * Drives a SIP call over a WebRTC plugin handle as a chain of server events. success stores the
 * handle and asks for configuration. The configuration reply fills the TURN and SIP server fields
 * and triggers registration with the account credentials. The registered reply creates a local
 * offer and sends a call request whose target and headers depend on which caller values the
 * callbacks object supplies. Later events (remote answer, ringing, progress, hangup) go to that
 * callbacks object, which also gets errors as code and reason pairs. The handle and server fields
 * are shared state, so insertDtmf, getSdkStat and getIceServers depend on the matching events
 * having arrived.
 */
package com.sytenix.janussdk.plugin;

import android.content.Context;

import com.sytenix.janussdk.IPluginHandleWebRTCCallbacks;
import com.sytenix.janussdk.JanusMediaConstraints;
import com.sytenix.janussdk.JanusPluginHandle;
import com.sytenix.janussdk.JanusSupportedPluginPackages;
import com.sytenix.janussdk.PluginHandleSendMessageCallbacks;
import com.sytenix.janussdk.utils.DeviceUtil;
import com.sytenix.janussdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Callbacks for the JANUS_SIP plugin. One instance keeps its flags and server values for its whole
 * life, since nothing in this class resets them.
 */
public class JanusPluginCallbacks implements IJanusPluginCallbacks {

    /**
     * Receives forwarded events and errors. It also supplies the customer, trunk, CNO, phone and
     * user-field values that are read when the call request is built.
     */
    private final IPhoneMessageHandleCallbacks iPhoneMessageHandleCallbacks;
    private JSONArray signalRecord;
    private JSONArray pressKeyRecord;
    private final boolean isRingingEventArrived = false;
    private final String account_user_id;
    private final String account_user_password;
    private final String account_show_name;
    /**
     * Overwritten on every message, with null as well when a message carries no jsep.
     */
    private JSONObject jsep;
    private JanusPluginHandle handle;
    private JSONObject mediaData;
    private JSONObject callData;
    /**
     * TURN values, null until a configuration event arrives; getIceServers reads them.
     */
    private String turnserver = null;
    private String turnserver_account = null;
    private String turnserver_passwd = null;
    /**
     * SIP host and port, null until configuration. They are used in the register proxy and
     * username and in every call URI.
     */
    private String sip_server = null;
    private String sip_server_port = null;
    /**
     * Set by ringing or by the first progress so that later progress events are not forwarded
     * again.
     */
    private boolean isProgressEventArrived = false;
    /**
     * Set only by the hangup event and read by isHangup.
     */
    private boolean isHangupEventArrived = false;

    public JanusPluginCallbacks(IPhoneMessageHandleCallbacks iPhoneMessageHandleCallbacks,
                                Context context, String account_user_id,
                                String account_user_password, String account_show_name) {
        this.iPhoneMessageHandleCallbacks = iPhoneMessageHandleCallbacks;
        this.account_user_id = account_user_id;
        this.account_user_password = account_user_password;
        this.account_show_name = account_show_name;
    }

    /**
     * Copies each user field into headers as "P-Sytenix-<key>" and appends that name plus a comma to
     * the builder. On a JSON or null failure it logs and stops, so headers and builder may hold
     * only the fields added before the failure.
     */
    private void fillUserField(JSONObject headers, StringBuilder stringBuilder) {

        try {
            if (iPhoneMessageHandleCallbacks.getUserField() != null) {
                for (String key : iPhoneMessageHandleCallbacks.getUserField().keySet()) {
                    System.out.println("key= " + key + " and value= " + iPhoneMessageHandleCallbacks.getUserField().get(key));
                    String str = "P-Sytenix-" + key;
                    stringBuilder.append(str);
                    stringBuilder.append(",");
                    headers.put(str, iPhoneMessageHandleCallbacks.getUserField().get(key));
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * Builds a single ICE server from the TURN fields written by the configuration event. Before
     * that event they are still null and are passed to the builder as they are.
     */
    public List<PeerConnection.IceServer> getIceServers() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder(turnserver)
            .setUsername(turnserver_account)
            .setPassword(turnserver_passwd)
            .createIceServer());
        return iceServers;
    }

    @Override
    public JanusSupportedPluginPackages getPlugin() {
        return JanusSupportedPluginPackages.JANUS_SIP;
    }

    /**
     * Requires success to have run first, since handle stays null until then.
     */
    public void getSdkStat() {
        handle.getSdkStat();
    }

    /**
     * Forwards DTMF through the handle set in success, with duration and gap passed unchanged.
     */
    public void insertDtmf(String tones, int duration, int interToneGap) {
        handle.insertDtmf(tones, duration, interToneGap);
    }

    public boolean isHangup() {
        return isHangupEventArrived;
    }

    @Override
    public void onCallbackError(String code, String reason) {
        iPhoneMessageHandleCallbacks.onCallbackError(code, reason);
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public void onData(Object data) {

    }

    @Override
    public void onDataOpen(Object data) {

    }

    @Override
    public void onDetached() {
        LogUtils.e("onDetached");
    }

    @Override
    public void onLocalStream(MediaStream stream) {

    }

    @Override
    public void onMessage(JSONObject msg, JSONObject jsep) {
        // Stored before the type is checked, so even a jsep whose type is unreadable replaces the
        // previous one.
        this.jsep = jsep;
        if (jsep != null) {
            try {
                String type = jsep.getString("type");
                switch (type) {
                    // An offer jsep is not acted on; only an answer is applied to the handle.
                    case "offer":

                        break;
                    case "answer":
                        // Applies the remote answer with no media constraints and trickle off.
                        // Success and failure are only logged, not reported to the callbacks
                        // object.
                        handle.handleRemoteJsep(new IPluginHandleWebRTCCallbacks() {
                            @Override
                            public JanusMediaConstraints getMedia() {
                                return null;
                            }

                            @Override
                            public JSONObject getJsep() {
                                return jsep;
                            }

                            @Override
                            public Boolean getTrickle() {
                                return false;
                            }

                            @Override
                            public void onSuccess(JSONObject jsep) {
                                LogUtils.d(jsep.toString());
                            }

                            @Override
                            public void onCallbackError(String callbackError, String callbackErrorString) {
                                LogUtils.e(callbackErrorString);
                            }
                        });
                        break;
                }
            } catch (JSONException e) {
                LogUtils.e(e);
                iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", e.getMessage());
            }
        }

        try {
            JSONObject result = msg.optJSONObject("result");
            // Messages without a result object stop here, so the error check at the end of this
            // method is skipped for them.
            if (result == null) {
                return;
            }
            // A result without an event key throws into the JSONException handler below.
            String event = result.getString("event");
            // Defaults to call when the message has no request key. For example, a message with
            // only result.event registered yields request call, which becomes the request of the
            // outgoing call body.
            String request = msg.has("request") ? msg.getString("request") : "call";
            LogUtils.d(event);
            switch (event) {
                case "registering":
                    break;
                case "registration_failed":
                    iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback", "registration_failed");
                    break;
                case "registered":
                    // Registration is done, so a local offer is created and sent with the call
                    // request once it succeeds. onEventMessage below runs as soon as createOffer
                    // returns, whether or not onSuccess has run yet.
                    handle.createOffer(new IPluginHandleWebRTCCallbacks() {
                        @Override
                        public JanusMediaConstraints getMedia() {
                            // Audio call: video reception is turned off, and the other constraints
                            // are left as JanusMediaConstraints sets them.
                            JanusMediaConstraints mediaConstraints = new JanusMediaConstraints();
                            mediaConstraints.setRecvVideo(false);
                            return mediaConstraints;
                        }

                        @Override
                        public JSONObject getJsep() {
                            // Returns the jsep parameter of the current onMessage call, captured
                            // by this inner class, not the field.
                            return jsep;
                        }

                        @Override
                        public Boolean getTrickle() {
                            return true;
                        }

                        @Override
                        public void onSuccess(JSONObject jsepInner) {
                            try {
                                JSONObject message = new JSONObject();
                                JSONObject body = new JSONObject();
                                body.put("request", request);
                                // A trunk call is made when both customer number and trunk are
                                // present; otherwise the call goes to telX. Example: trunk 123,
                                // server s, port 5060 gives sip:AAA123@s:5060.
                                if (iPhoneMessageHandleCallbacks.getCustomerNumber() != null && iPhoneMessageHandleCallbacks.getTelTrunk() != null) {
                                    body.put("uri", "sip:AAA" + iPhoneMessageHandleCallbacks.getTelTrunk() + "@" + sip_server + ":" + sip_server_port);
                                    JSONObject headers = new JSONObject();
                                    headers.put("P-Sytenix-Customer-Number", iPhoneMessageHandleCallbacks.getCustomerNumber());
                                    headers.put("P-Sytenix-Request-Unique-Id", iPhoneMessageHandleCallbacks.getRequestUId());
                                    StringBuilder stringBuilder = new StringBuilder();
                                    fillUserField(headers, stringBuilder);
                                    // fillUserField must run first: it leaves "P-Sytenix-<key>," for
                                    // each user field in the builder, so the fixed names appended
                                    // here close the list. With one user field "a", the pass
                                    // header becomes
                                    // "P-Sytenix-a,P-Sytenix-Customer-Number,P-Sytenix-Request-Unique-Id".
                                    headers.put("P-Sytenix-Pass-Header", (stringBuilder.append("P-Sytenix-Customer-Number,P-Sytenix-Request-Unique-Id")));
                                    body.put("headers", headers);
                                    message.put("message", body);
                                    message.put("apisecret", PhoneMessageHandle.apiSecret);
                                    // The enterprise id is the first seven characters of the
                                    // static account id. A shorter id throws, and the catch below
                                    // reports it with the json error code.
                                    message.put("enterprise_id", PhoneMessageHandle.account_user_id.substring(0, 7));
                                    message.put("jsep", jsepInner);
                                    handle.sendMessage(new PluginHandleSendMessageCallbacks(message));
                                } else {
                                    // With telX 555, server s and port 5060 the URI is
                                    // sip:0555@s:5060. Headers are added only when a CNO is set.
                                    body.put("uri", "sip:0" + iPhoneMessageHandleCallbacks.getTelX() + "@" + sip_server + ":" + sip_server_port);
                                    // With both a CNO and telB, the binding, both phone numbers
                                    // and the request id are sent and listed in the pass header
                                    // after any user fields.
                                    if (iPhoneMessageHandleCallbacks.getCno() != null && iPhoneMessageHandleCallbacks.getTelB() != null) {
                                        JSONObject headers = new JSONObject();
                                        StringBuilder stringBuilder = new StringBuilder();
                                        headers.put("P-Sytenix-Bind-CNO", iPhoneMessageHandleCallbacks.getCno());
                                        headers.put("P-Sytenix-Tel-B", iPhoneMessageHandleCallbacks.getTelB());
                                        headers.put("P-Sytenix-Tel-A", iPhoneMessageHandleCallbacks.getTelA());
                                        headers.put("P-Sytenix-Request-Unique-Id", iPhoneMessageHandleCallbacks.getRequestUId());
                                        fillUserField(headers, stringBuilder);
                                        headers.put("P-Sytenix-Pass-Header", (stringBuilder.append("P-Sytenix-Bind-CNO,P-Sytenix-Tel-B,P-Sytenix-Tel-A,P-Sytenix-Request-Unique-Id")));
                                        body.put("headers", headers);
                                    } else if (iPhoneMessageHandleCallbacks.getCno() != null) {
                                        JSONObject headers = new JSONObject();
                                        headers.put("P-Sytenix-Bind-CNO", iPhoneMessageHandleCallbacks.getCno());
                                        headers.put("P-Sytenix-obClid", iPhoneMessageHandleCallbacks.getObClid());
                                        headers.put("P-Sytenix-Request-Unique-Id", iPhoneMessageHandleCallbacks.getRequestUId());
                                        StringBuilder stringBuilder = new StringBuilder();
                                        fillUserField(headers, stringBuilder);
                                        headers.put("P-Sytenix-Pass-Header", (stringBuilder.append("P-Sytenix-Bind-CNO,P-Sytenix-obClid,P-Sytenix-Request-Unique-Id")));
                                        body.put("headers", headers);
                                    }


                                    // Without a CNO the body carries only request and uri, with no
                                    // headers.
                                    message.put("message", body);
                                    message.put("apisecret", PhoneMessageHandle.apiSecret);
                                    message.put("enterprise_id", PhoneMessageHandle.account_user_id.substring(0, 7));
                                    message.put("jsep", jsepInner);
                                    handle.sendMessage(new PluginHandleSendMessageCallbacks(message));
                                }
                            } catch (Exception e) {
                                LogUtils.e(e);
                                iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", e.getMessage());
                            }
                        }

                        @Override
                        public void onCallbackError(String callbackError, String callbackErrorString) {
                            // Offer creation failures are passed on unchanged.
                            iPhoneMessageHandleCallbacks.onCallbackError(callbackError, callbackErrorString);
                        }
                    });
                    iPhoneMessageHandleCallbacks.onEventMessage(event);
                    break;
                case "calling":
                case "accepted":
                    // Both are forwarded as plain events with no state change.
                    iPhoneMessageHandleCallbacks.onEventMessage(event);
                    break;
                case "hangingup":
                    break;
                case "hangup":
                    // The flag is set before the hangup is reported through the error callback, so
                    // isHangup already returns true inside that callback.
                    isHangupEventArrived = true;
                    iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback", "hangup");
                    break;
                case "configuration":
                    // Each key is required. A missing one throws into the outer handler, which
                    // leaves the fields read before it set and sends no register.
                    turnserver = result.getString("turnserver");
                    turnserver_account = result.getString("turnserver_account");
                    turnserver_passwd = result.getString("turnserver_passwd");
                    sip_server = result.getString("sip_server");
                    sip_server_port = result.getString("sip_server_port");
                    JSONObject message = new JSONObject();
                    JSONObject body = new JSONObject();
                    try {
                        body.put("request", "register");
                        // Example: server s, port 5060 and user u give proxy sip:s:5060 and
                        // username sip:u@s:5060.
                        body.put("proxy", "sip:" + sip_server + ":" + sip_server_port);
                        body.put("username", "sip:" + account_user_id + "@" + sip_server + ":" + sip_server_port);
                        body.put("authuser", account_user_id);
                        body.put("secret", account_user_password);
                        body.put("display_name", account_show_name);
                        JSONObject headers = new JSONObject();
                        // The pass header names User-Agent, which carries the device info JSON.
                        headers.put("P-Sytenix-Pass-Header", "User-Agent");
                        headers.put("User-Agent", DeviceUtil.getDeviceInfoJson());
                        body.put("headers", headers);
                        message.put("message", body);
                        handle.sendMessage(new PluginHandleSendMessageCallbacks(message));
                    } catch (Exception e) {
                        LogUtils.e(e);
                        iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", e.getMessage());
                    }
                    break;
                case "ringing":
                    // Ringing is always forwarded and suppresses any later progress event.
                    isProgressEventArrived = true;
                    iPhoneMessageHandleCallbacks.onEventMessage(event);
                    break;
                case "progress":
                    // Progress is forwarded only if neither ringing nor an earlier progress has
                    // been seen.
                    if (!isProgressEventArrived) {
                        isProgressEventArrived = true;
                        iPhoneMessageHandleCallbacks.onEventMessage(event);
                    }
                    break;
                // Proceeding and any event not listed here lead to no action.
                case "proceeding":


            }
        } catch (JSONException e) {
            LogUtils.e(e);
            iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", e.getMessage());
        }

        try {

            // getString throws when the message has no error key, and the empty catch swallows
            // that, so only a non-empty error string is reported. This runs after the event
            // switch, so one message can produce both an event and an error report.
            String errMsg = msg.getString("error");
            if (errMsg != null && !errMsg.equals("")) {
                iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback", errMsg);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onRemoteStream(MediaStream stream) {
        // Expects the stream to have at least one audio track, since get(0) on an empty list
        // throws.
        stream.audioTracks.get(0).setEnabled(true);
    }

    @Override
    public void success(JanusPluginHandle handle) {
        // Stores the handle for all later sends, then asks for configuration. The reply is handled
        // by the configuration case of onMessage, which starts registration.
        this.handle = handle;
        JSONObject message = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put("request", "configuration");
            message.put("message", body);
            handle.sendMessage(new PluginHandleSendMessageCallbacks(message));
        } catch (Exception e) {
            LogUtils.e(e);
            iPhoneMessageHandleCallbacks.onCallbackError("janus_plugin_callback_json", e.getMessage());
        }
    }


}
