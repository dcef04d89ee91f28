package com.sytenix.janussdk;

import org.json.JSONObject;

/**
 * One SDP step of a plugin handle (create an offer, or apply a remote jsep).
 */
public interface IPluginHandleWebRTCCallbacks {
    JanusMediaConstraints getMedia();

    JSONObject getJsep();

    Boolean getTrickle();

    void onSuccess(JSONObject jsep);

    void onCallbackError(String key, String message);
}
