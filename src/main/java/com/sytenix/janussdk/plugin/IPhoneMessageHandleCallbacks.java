/*
 * Lets the Janus client pull the current call's ICE servers, phone numbers, identifiers and custom
 * fields. It also lets the client push back session success, errors, events, log entries and media
 * info. Most getters may return null; only getIceServers and getTelX are annotated non-null.
 */
package com.sytenix.janussdk.plugin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * What the Janus client needs from the call in progress: its numbers and headers, and where its
 * results go.
 */
public interface IPhoneMessageHandleCallbacks {
    void onSessionCreationSuccess();

    void onCallbackError(String key, String errorMessage);

    void onDestroy();

    void onEventMessage(String event);

    void reportMessageLog(JSONObject parameters);

    void sendMediaInfoMessage(String mediaInfo);

    void release();

    @NonNull
    List<PeerConnection.IceServer> getIceServers();

    @Nullable
    String getCno();

    @Nullable
    String getCustomerNumber();

    @Nullable
    String getTelA();

    @Nullable
    String getTelB();

    @Nullable
    String getTelTrunk();

    @Nullable
    String getObClid();

    /**
     * Non-null by contract, unlike the other numbers, so an implementation needs a value here even
     * when the call has none.
     */
    @NonNull
    String getTelX();

    @Nullable
    String getRequestUId();

    @Nullable
    String getSessionId();

    @Nullable
    Map<String, String> getUserField();
}
