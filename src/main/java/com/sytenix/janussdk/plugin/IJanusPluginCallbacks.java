package com.sytenix.janussdk.plugin;

import com.sytenix.janussdk.JanusPluginHandle;
import com.sytenix.janussdk.JanusSupportedPluginPackages;

import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Callbacks of one attached Janus plugin handle.
 */
public interface IJanusPluginCallbacks {
    JanusSupportedPluginPackages getPlugin();

    /** The plugin is attached. */
    void success(JanusPluginHandle handle);

    /** A plugin event: msg is plugindata.data, jsep may be null. */
    void onMessage(JSONObject msg, JSONObject jsep);

    void onLocalStream(MediaStream stream);

    void onRemoteStream(MediaStream stream);

    void onDataOpen(Object data);

    void onData(Object data);

    void onCleanup();

    void onDetached();

    void onCallbackError(String code, String reason);
}
