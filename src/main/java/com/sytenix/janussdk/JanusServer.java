/*
 * Drives one Janus gateway session over a single websocket. connect opens the socket; onOpen sends
 * "create", and a success reply stores sessionId, starts the keepalive timer and reports the
 * session, after which attach builds JanusPluginHandles. Each outgoing request gets a random
 * transaction id; a reply that matches a registered Transaction goes to it, while events and
 * unmatched messages are dispatched by their "sender" to a handle. hangup asks each handle to hang
 * up and schedules release; release runs once, cancelling the timer, disposing handles and media,
 * and sending "destroy". initializeMediaContext must run before any handle builds a
 * PeerConnection, because the factory is null until then.
 */
package com.sytenix.janussdk;

import android.content.Context;
import android.media.AudioManager;

import com.sytenix.janussdk.bean.GartaRelLoginInfoBean;
import com.sytenix.janussdk.plugin.GartaRelCallBacks;
import com.sytenix.janussdk.plugin.IJanusPluginCallbacks;
import com.sytenix.janussdk.plugin.IPhoneMessageHandleCallbacks;
import com.sytenix.janussdk.utils.LogUtils;

import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * Client of a Janus gateway over its websocket API (subprotocol "janus-protocol"): one session,
 * its plugin handles, keep-alive, and the media context they share.
 * <p>
 * Session errors go to gatewayCallbacks.onCallbackError with the janus_server* keys, transport
 * failures with the web_socket* keys; every message received goes to reportMessageLog (sent ones
 * carry the SIP secret and the API secret, so they are not recorded).
 */
public class JanusServer {
    /**
     * Keepalives go out every 25 s, the first one 25 s after the session is created.
     */
    private static final long KEEP_ALIVE_MS = 25000;
    /** How long a local hangup waits for the gateway's hangup event before tearing down. */
    private static final long HANGUP_WAIT_MS = 3000;

    /**
     * Receives the reply to one request; a JSONException thrown inside is caught in onMessage and
     * reported under "janus_server".
     */
    private interface Transaction {
        void onReply(JSONObject reply) throws JSONException;
    }

    private final IPhoneMessageHandleCallbacks gatewayCallbacks;
    private final String wsUrl;
    private final GartaRelLoginInfoBean.AudioParamsBean audioParams;
    private final GartaRelCallBacks eventCallbacks;
    /**
     * Keyed by transaction id; an entry is removed when its reply arrives, and release clears
     * whatever is left.
     */
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    /**
     * Keyed by the id from the attach reply; an entry leaves on a "detached" message or on
     * release.
     */
    private final Map<Long, JanusPluginHandle> handles = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * A daemon timer, so it does not keep the process alive; once release cancels it, new tasks
     * are rejected, which schedule absorbs.
     */
    private final Timer timer = new Timer("janus-keepalive", true);
    private WebSocketClient webSocket;
    /**
     * Volatile because the websocket and timer threads read it; 0 means no session yet, so
     * request() leaves session_id out.
     */
    private volatile long sessionId;
    /**
     * Set once by release; afterwards incoming messages are ignored and socket closes are not
     * reported as errors.
     */
    private volatile boolean released;
    /**
     * Set by the first websocket error, so that error and the close that follows are reported only
     * once.
     */
    private volatile boolean failed;
    private PeerConnectionFactory factory;
    private EglBase eglBase;
    private AudioManager audioManager;
    /**
     * Plain counters updated on the websocket thread and reported by JanusPluginHandle.getSdkStat.
     */
    int openSocketCount, closeSocketCount, reConnectSocketCount;

    public JanusServer(IPhoneMessageHandleCallbacks gatewayCallbacks, String wsUrl,
                       GartaRelLoginInfoBean.AudioParamsBean audioParams, GartaRelCallBacks eventCallbacks) {
        this.gatewayCallbacks = gatewayCallbacks;
        this.wsUrl = wsUrl;
        this.audioParams = audioParams;
        this.eventCallbacks = eventCallbacks;
    }

    public boolean initializeMediaContext(Context context, EglBase eglBase) {
        this.eglBase = eglBase;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The global WebRTC initialization runs before the factory is built; the method then
        // returns true unconditionally.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        return true;
    }

    /** Opens the websocket and creates a session; then gatewayCallbacks.onSessionCreationSuccess(). */
    public void connect() {
        // A missing url is reported and no socket is created.
        if (wsUrl == null || wsUrl.isEmpty()) {
            gatewayCallbacks.onCallbackError("janus_server", "no Janus gateway url");
            return;
        }
        webSocket = new WebSocketClient(URI.create(wsUrl),
                new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("janus-protocol")))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                openSocketCount++;
                // The session is created only once the socket is open.
                createSession();
            }

            @Override
            public void onMessage(String message) {
                JanusServer.this.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                closeSocketCount++;
                LogUtils.i("janus websocket closed: " + code + " " + reason);
                // A close after release or after a reported error is not reported again.
                if (!released && !failed) {
                    gatewayCallbacks.onCallbackError("web_socket_close", code + " " + reason);
                }
            }

            @Override
            public void onError(Exception ex) {
                JSONObject report = new JSONObject();
                try {
                    report.put("time", System.currentTimeMillis()).put("url", wsUrl).put("error", String.valueOf(ex));
                } catch (JSONException ignored) {
                }
                // This detailed report goes out on every error, even after release, with the time,
                // url and exception.
                gatewayCallbacks.onCallbackError("web_socket_error_report", report.toString());
                if (!released && !failed) {
                    failed = true;
                    gatewayCallbacks.onCallbackError("web_socket", String.valueOf(ex));
                }
            }
        };
        webSocket.connect();
    }

    private void createSession() {
        send(request("create"), reply -> {
            // Any "janus" value other than "success" counts as a failure, and the error's code and
            // reason are reported.
            if (!"success".equals(reply.getString("janus"))) {
                gatewayCallbacks.onCallbackError("janus_server_create_session", reason(reply));
                return;
            }
            // sessionId is stored before keepalives and callbacks run, so every later request()
            // carries session_id.
            sessionId = reply.getJSONObject("data").getLong("id");
            schedule(new TimerTask() {
                @Override
                public void run() {
                    // Keepalives register no transaction; their acks fall through onMessage's
                    // default case.
                    send(request("keepalive"), null);
                }
            }, KEEP_ALIVE_MS, KEEP_ALIVE_MS);
            gatewayCallbacks.onSessionCreationSuccess();
            eventCallbacks.onParamsMessage("createdSession", String.valueOf(sessionId));
        });
    }

    /** Attaches the callbacks' plugin; then callbacks.success(handle). */
    public void attach(IJanusPluginCallbacks callbacks) {
        JSONObject attach = request("attach");
        try {
            // The plugin name is taken from callbacks.getPlugin().toString().
            attach.put("plugin", callbacks.getPlugin().toString());
        } catch (JSONException ignored) {
        }
        send(attach, reply -> {
            if (!"success".equals(reply.getString("janus"))) {
                callbacks.onCallbackError("janus_server_attach_plugin", reason(reply));
                return;
            }
            long id = reply.getJSONObject("data").getLong("id");
            JanusPluginHandle handle = new JanusPluginHandle(this, callbacks, id);
            // The handle is registered before success() runs, so events for it are routed even if
            // the callbacks send at once.
            handles.put(id, handle);
            callbacks.success(handle);
        });
    }

    /**
     * Asks each handle's plugin to hang up; the gateway's hangup event then releases the call.
     * If none comes, everything is released after a short wait.
     */
    public synchronized void hangup() {
        if (handles.isEmpty()) {
            // With no handles there is nothing to wait for, so everything is released right away.
            release();
            return;
        }
        for (JanusPluginHandle handle : handles.values()) {
            handle.hangup();
        }
        // Release runs after HANGUP_WAIT_MS whether or not something released earlier; the
        // released flag turns a second call into a no-op.
        schedule(new TimerTask() {
            @Override
            public void run() {
                release();
            }
        }, HANGUP_WAIT_MS, 0);
    }

    /**
     * A period of 0 schedules a single run. After release cancels the timer, schedule throws
     * IllegalStateException, which is swallowed, so a late hangup or session reply schedules
     * nothing.
     */
    private void schedule(TimerTask task, long delay, long period) {
        try {
            if (period > 0) timer.schedule(task, delay, period);
            else timer.schedule(task, delay);
        } catch (IllegalStateException released) {
            // the timer was cancelled by release()
        }
    }

    public void setEnableSpeakerphone(boolean enable) {
        audioManager.setSpeakerphoneOn(enable);
    }

    public boolean isSpeakerphoneEnabled() {
        return audioManager.isSpeakerphoneOn();
    }

    public void setMicrophoneMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    /** Destroys the session, closes the websocket and the media; no callbacks after this. */
    public synchronized void release() {
        // Release is idempotent and synchronized with hangup, so the timer task and a direct call
        // cannot tear down twice.
        if (released) return;
        released = true;
        timer.cancel();
        for (JanusPluginHandle handle : handles.values()) {
            // Each handle disposes its PeerConnection and gets onCleanup before the map is
            // cleared.
            handle.dispose();
        }
        handles.clear();
        // Pending transactions are dropped, so replies arriving late reach no callback.
        transactions.clear();
        if (webSocket != null) {
            // "destroy" is sent only over an open socket for an existing session, and before the
            // socket closes.
            if (webSocket.isOpen() && sessionId != 0) {
                send(request("destroy"), null);
            }
            webSocket.close();
        }
        // The factory is disposed after the handles' PeerConnections, which it created.
        if (factory != null) factory.dispose();
        if (eglBase != null) eglBase.release();
    }

    // <for JanusPluginHandle>
    IPhoneMessageHandleCallbacks gatewayCallbacks() {
        return gatewayCallbacks;
    }

    GartaRelCallBacks eventCallbacks() {
        return eventCallbacks;
    }

    PeerConnectionFactory factory() {
        return factory;
    }

    /** The platform's audio processing flags (googEchoCancellation, …) as audio source constraints. */
    MediaConstraints audioConstraints() {
        // Without audioParams the constraints stay empty, so WebRTC's defaults apply; otherwise
        // each flag's value is passed on exactly as given.
        MediaConstraints constraints = new MediaConstraints();
        if (audioParams != null) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", audioParams.getGoogEchoCancellation()));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", audioParams.getGoogAutoGainControl()));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", audioParams.getGoogHighpassFilter()));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", audioParams.getGoogNoiseSuppression()));
        }
        return constraints;
    }

    List<PeerConnection.IceServer> iceServers() {
        // Read anew each time a PeerConnection is created, so it uses the callbacks' current list.
        return gatewayCallbacks.getIceServers();
    }

    /** A request of this session ("janus" verb, session_id once there is one). */
    JSONObject request(String verb) {
        // Before a session exists, for example for "create", this gives just {"janus":"create"}.
        JSONObject request = new JSONObject();
        try {
            request.put("janus", verb);
            if (sessionId != 0) request.put("session_id", sessionId);
        } catch (JSONException ignored) {
        }
        return request;
    }

    /** Sends a plugin message; an error reply goes to the handle's callbacks, a synchronous result to onMessage. */
    void sendToHandle(JanusPluginHandle handle, JSONObject request) {
        // An "error" reply goes to the handle's callbacks; a reply carrying plugindata is
        // delivered like an event; anything else, such as an "ack", is ignored.
        send(request, reply -> {
            if ("error".equals(reply.getString("janus"))) {
                handle.callbacks().onCallbackError("janus_server_plugin_message", reason(reply));
            } else if (reply.has("plugindata")) {
                handle.callbacks().onMessage(reply.getJSONObject("plugindata").getJSONObject("data"), reply.optJSONObject("jsep"));
            }
        });
    }

    void send(JSONObject request, Transaction transaction) {
        try {
            // 60 random bits in base 36, so ids have at most 12 characters.
            String id = new BigInteger(60, random).toString(36);
            request.put("transaction", id);
            // Registered before sending, so a fast reply already finds its Transaction.
            if (transaction != null) transactions.put(id, transaction);
            webSocket.send(request.toString());
        } catch (Exception e) {
            LogUtils.e("janus send: " + e);
        }
    }
    // </for JanusPluginHandle>

    private void onMessage(String text) {
        // After release, incoming messages are dropped without reaching any callback.
        if (released) return;
        try {
            JSONObject message = new JSONObject(text);
            // Every parsed message is reported before it is dispatched.
            gatewayCallbacks.reportMessageLog(message);
            String janus = message.getString("janus");
            // An event never consumes a transaction: for a plugin message answered first by an
            // "ack" and later by an "event", the ack takes the Transaction (which sendToHandle
            // ignores) and the event is routed by sender.
            Transaction transaction = "event".equals(janus) || !message.has("transaction")
                    ? null : transactions.remove(message.getString("transaction"));
            if (transaction != null) {
                transaction.onReply(message);
                return;
            }
            // A message without "sender" gives 0 and so finds no handle.
            JanusPluginHandle handle = handles.get(message.optLong("sender"));
            switch (janus) {
                case "event":
                    if (handle != null) {
                        // The plugin's data object and the optional jsep are passed on; an event
                        // for an unknown sender is dropped.
                        handle.callbacks().onMessage(message.getJSONObject("plugindata").getJSONObject("data"), message.optJSONObject("jsep"));
                    }
                    break;
                case "detached":
                    if (handle != null) {
                        // The handle leaves the map before onDetached, so later messages from it
                        // are not routed.
                        handles.remove(handle.getId());
                        handle.callbacks().onDetached();
                    }
                    break;
                case "error":
                    // A session-level error with no matching transaction goes to the gateway
                    // callbacks.
                    gatewayCallbacks.onCallbackError("janus_server", reason(message));
                    break;
                default: // ack, webrtcup, media, slowlink, hangup (PeerConnection level): nothing to do
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON, a missing "janus" field, or a JSONException from a Transaction all
            // end up here.
            gatewayCallbacks.onCallbackError("janus_server", e.toString());
        }
    }

    /**
     * Formats the error as "code reason", so {"error":{"code":12,"reason":"failed"}} gives "12
     * failed"; without an error object the whole reply is returned as text.
     */
    private static String reason(JSONObject reply) {
        JSONObject error = reply.optJSONObject("error");
        return error == null ? reply.toString() : error.optInt("code") + " " + error.optString("reason");
    }
}
