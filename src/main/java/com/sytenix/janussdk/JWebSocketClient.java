/*
 * WebSocketClient from Java-WebSocket that connects to the given URI with extra HTTP headers and
 * only logs each lifecycle event through LogUtils; subclasses override the events they need.
 */
package com.sytenix.janussdk;

import com.sytenix.janussdk.utils.LogUtils;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A Java-WebSocket client whose callbacks only log; users override what they need.
 */
public class JWebSocketClient extends WebSocketClient {

    public JWebSocketClient(URI serverUri, Map<String, String> httpHeaders) {
        // httpHeaders are sent with the opening handshake request.
        super(serverUri, httpHeaders);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        LogUtils.i("JWebSocketClient onOpen: " + getURI());
    }

    @Override
    public void onMessage(String message) {
        LogUtils.i("JWebSocketClient onMessage: " + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogUtils.i("JWebSocketClient onClose: " + code + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        // The error is only logged; the connection state is left to the library.
        LogUtils.e("JWebSocketClient onError: " + ex);
    }
}
