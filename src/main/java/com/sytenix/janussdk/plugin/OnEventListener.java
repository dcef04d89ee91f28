/*
 * Event payloads arrive as one String beside the event name; errors arrive as text.
 */
package com.sytenix.janussdk.plugin;

/**
 * 通话事件监听：事件名 + 参数，错误，销毁
 */
public interface OnEventListener {
    void onError(String error);

    void onEventChange(String event, String payload);

    void onDestroy();
}
