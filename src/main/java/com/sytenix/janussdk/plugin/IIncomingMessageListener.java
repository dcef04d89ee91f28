/*
 * Receives errors, general messages and websocket messages, each passed as a String.
 */
package com.sytenix.janussdk.plugin;

/**
 * 座席 websocket 消息监听
 */
public interface IIncomingMessageListener {
    void onError(String message);

    void onMessage(String message);

    void onWebSocketMessage(String message);
}
