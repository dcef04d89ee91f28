package com.sytenix.janussdk.plugin;

import android.content.Context;
import android.os.Handler;
import android.util.ArrayMap;

import com.sytenix.janussdk.JWebSocketClient;
import com.sytenix.janussdk.utils.LogUtils;
import com.sytenix.janussdk.utils.MainThreadUtil;
import com.sytenix.janussdk.utils.GartaRelNetWorkUtil;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 面向sdk业务的websocketclient 已连接接口服务地址
 * 1.连接成功之后向服务端发送connect
 * 2.登录
 * 3.心跳
 * 4.被踢下线
 */

public class IncomingWebSocketMessenger {

    private final Context mContext;
    private final String uri;
    private final IIncomingMessageListener incomingMessageListener;
    private final String enterpriseId;
    private final String cno;
    private final String bindTel;
    private final String cookieName;
    private final String cookieValue;
    private JWebSocketClient client;
    private Thread keep_alive;
    private static final long HEART_BEAT_RATE = 3000;
    private int connectType = -1;//-1 初始状态；0 连接；1连接成功

    public IncomingWebSocketMessenger(Context mContext, String uri, IIncomingMessageListener incomingMessageListener, String enterpriseId, String cno, String bindTel, String cookieName, String cookieValue) {
        this.mContext = mContext;
        this.uri = uri;
        this.incomingMessageListener = incomingMessageListener;
        this.enterpriseId = enterpriseId;
        this.cno = cno;
        this.bindTel = bindTel;
        this.cookieName = cookieName;
        this.cookieValue = cookieValue;
    }

    private void connectSocket() {
        new Thread() {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                    LogUtils.i("IncomingWebSocketMessenger connect end");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void parseData(String data) {
        if (data.contains("CONNECTED")) {
            //2.login
            client.send("[\"SUBSCRIBE\\nid:sub-0\\ndestination:/user/agent\\n\\n\\u0000\"]");
            final String str = "[\"SEND\\n" +
                    "destination:/app/agent/handle/login\\n" +
                    "content-length:" + (178 + enterpriseId.length() + cno.length() + bindTel.length()) + "\\n" +
                    "\\n" +
                    "{\\\"type\\\":\\\"login\\\",\\\"enterpriseId\\\":" + enterpriseId +
                    ",\\\"cno\\\":\\\"" + cno + "\\\",\\\"loginStatus\\\":\\\"1\\\",\\\"bindTel\\\":\\\"" + bindTel + "\\\",\\\"bindType\\\":1" +
                    ",\\\"webSocketUrl\\\":\\\"https://ws.example\\\",\\\"loginType\\\":1,\\\"chatLimitNumber\\\":10,\\\"chatLoginStatus\\\":\\\"1\\\"}\\u0000\"]";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        if (client!=null){
                            LogUtils.i("IncomingWebSocketMessenger str="+str);
                            client.send(str);
                        }else {
                            LogUtils.i("IncomingWebSocketMessenger onMessage: WebSocket client would not send anything.");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } else if (data.contains("reqType\\\":\\\"login\\\"")) {
            if (data.contains("{\\\"code\\\":0")) {
                MainThreadUtil.getInstance().runOnUIThread(() -> incomingMessageListener.onMessage("登陆成功"));
            } else {
                MainThreadUtil.getInstance().runOnUIThread(() -> {
                    incomingMessageListener.onError(data);
                    logoutWebSocket();
                });
            }
        } else if (data.contains("event\\\":\\\"kickout\\") || data.contains("action\\\":\\\"offline\\")) {
            MainThreadUtil.getInstance().runOnUIThread(() -> {
                incomingMessageListener.onWebSocketMessage(data);
                logoutWebSocket();
            });
        }
    }

    private Handler mHandler = new Handler();
    private final Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (client != null) {
                if (!client.isOpen()) {
                    reconnectWs();
                }
            } else {
                client = null;
                reconnectWs();
            }
            if (mHandler != null) {
                mHandler.postDelayed(this, HEART_BEAT_RATE);
            }
        }
    };

    //开启重连
    private void reconnectWs() {
        if (mHandler != null) {
            mHandler.removeCallbacks(heartBeatRunnable);
        }
        new Thread() {
            @Override
            public void run() {
                LogUtils.d("IncomingWebSocketMessenger webSocket reconnect: 尝试重连 ");
                if (mContext != null) {
                    if (client != null && GartaRelNetWorkUtil.isNetworkConnected(mContext)) {
                        try {
                            client.reconnectBlocking();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    private void release() {
        client = null;
        connectType = -1;
        mHandler = null;
        keep_alive = null;
    }

    private void startSubscription() {
        if (client != null) {
            client.send("[\"CONNECT\\naccept-version:1.1,1.0\\nheart-beat:10000,10000\\n\\n\\u0000\"]");
        } else {
            LogUtils.i("startSubscription:WebSocket are closed,can't start subscript!");
        }
    }

    /**
     * 连接
     */
    public void connect() {
        connectType = 0;
        LogUtils.i("IncomingWebSocketMessenger connect start: " + uri);
        Map<String, String> header = new ArrayMap<>();
        if (!cookieName.isEmpty() && !cookieValue.isEmpty()) {
            header.put("Cookie", cookieName + "=" + cookieValue);
        }
        client = new JWebSocketClient(URI.create(uri), header) {

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);
                LogUtils.i(" IncomingWebSocketMessenger webSocket reconnect： 连接成功");
                connectType = 1;
                //1 startSubscription
                startSubscription();
                //3.start heart beat
                startKeepAlive();
            }

            @Override
            public void onMessage(String message) {
                LogUtils.i("IncomingWebSocketMessenger onMessage: " + message);
                if (client != null) {
                    parseData(message);
                } else {
                    LogUtils.i("IncomingWebSocketMessenger onMessage: WebSocket client are closed,message will not parse!!!");
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // client 和 mHandler 留给心跳重连；只停掉 ping
                connectType = -1;
                LogUtils.i("IncomingWebSocketMessenger onClose code：" + code + "  reason:" + reason);
            }

            @Override
            public void onError(Exception ex) {
                if (ex != null) {
                    LogUtils.i("IncomingWebSocketMessenger onError: " + ex);
                    if (mHandler != null) {
                        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                    }
                    if (incomingMessageListener != null) {
                        incomingMessageListener.onError("web client connect error");
                    }
                }
            }

        };

        connectSocket();
    }


    public int getConnectType() {
        return connectType;
    }

    /**
     * 注销websocket
     */
    public void logoutWebSocket() {
        if (client != null) {
            client.close();
            release();
        }
    }

    // 保持websocket 连接处于活动状态，每10s发送一次心跳
    public void startKeepAlive() {
        keep_alive = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread thisThread = Thread.currentThread();
                while (keep_alive == thisThread) {
                    try {
                        Thread.sleep(1000 * 10);
                    } catch (InterruptedException e) {
                        LogUtils.e(e);
                    }

                    JWebSocketClient aliveClient = client;
                    if (connectType == 1 && aliveClient != null && aliveClient.isOpen()) {
                        aliveClient.send("[\"SEND\\n" +
                                "destination:/app/agent/handle/ping\\n" +
                                "content-length:" + (52 + enterpriseId.length() + cno.length()) + "\\n" +
                                "\\n" +
                                "{\\\"type\\\":\\\"ping\\\",\\\"enterpriseId\\\":" + enterpriseId + ",\\\"cno\\\":\\\"" + cno + "\\\",\\\"echo\\\":true}\\u0000\"]");
                    } else {
                        return;
                    }
                }
            }
        });
        keep_alive.start();
    }
}
