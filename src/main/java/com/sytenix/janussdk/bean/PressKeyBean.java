/*
 * Records one in-call action with its value and creation time, and serializes it to a JSON object
 * with the keys type, value and time.
 */
package com.sytenix.janussdk.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话中的一次操作（呼叫、挂断、免提、静音），用于上报
 */
public class PressKeyBean {

    public enum Type {call, hangup, speaker, mute}

    private final Type type;
    private final String value;
    /**
     * Set when the bean is built, not when toJson runs.
     */
    private final long time = System.currentTimeMillis();

    public PressKeyBean(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.name());
            json.put("value", value);
            json.put("time", time);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
