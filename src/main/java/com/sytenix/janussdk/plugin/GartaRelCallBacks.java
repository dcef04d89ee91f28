/*
 * The SDK pushes call events, event parameters, errors and teardown through these methods;
 * onEventMessage optionally carries a name.
 */
package com.sytenix.janussdk.plugin;

/**
 * SDK 内部的通话事件出口
 */
public interface GartaRelCallBacks {
    void onEventMessage(String event);

    void onEventMessage(String event, String name);

    void onParamsMessage(String event, String params);

    void onError(String error);

    void onDestroy();
}
