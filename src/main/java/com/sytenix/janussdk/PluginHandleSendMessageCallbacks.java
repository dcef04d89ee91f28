package com.sytenix.janussdk;

import org.json.JSONObject;

/**
 * A message for a plugin handle: {"message": body[, "jsep": …][, other top-level fields]}.
 */
public class PluginHandleSendMessageCallbacks {
    private final JSONObject message;

    public PluginHandleSendMessageCallbacks(JSONObject message) {
        this.message = message;
    }

    public JSONObject getMessage() {
        return message;
    }
}
