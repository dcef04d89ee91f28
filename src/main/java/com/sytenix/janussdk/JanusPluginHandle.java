/*
 * Represents one plugin handle attached to a JanusServer session. Plugin messages leave through
 * server.sendToHandle with this handle's id. createOffer lazily builds a single PeerConnection
 * with one local audio track and reuses it for later offers; handleRemoteJsep needs that
 * connection, so it only works after an offer. Local ICE candidates are trickled to the gateway
 * only when the latest createOffer asked for trickle. JanusServer calls hangup and dispose;
 * dispose drops the connection and tells the plugin callbacks to clean up.
 */
package com.sytenix.janussdk;

import com.sytenix.janussdk.plugin.IJanusPluginCallbacks;
import com.sytenix.janussdk.utils.LogUtils;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * One attached plugin of a Janus session: its messages, and the audio PeerConnection of its call.
 */
public class JanusPluginHandle {
    private final JanusServer server;
    private final IJanusPluginCallbacks callbacks;
    /**
     * The handle id from the gateway's attach reply; it is also the key in JanusServer's handle
     * map and the "sender" of incoming events.
     */
    private final long id;
    /**
     * Created on the first createOffer, reused by later offers, and null again after dispose.
     */
    private PeerConnection peerConnection;
    /**
     * Sender of the local audio track; insertDtmf plays tones through it.
     */
    private RtpSender audioSender;
    /**
     * Set by each createOffer and read on the WebRTC observer thread to decide whether candidates
     * are sent.
     */
    private boolean trickle;

    JanusPluginHandle(JanusServer server, IJanusPluginCallbacks callbacks, long id) {
        this.server = server;
        this.callbacks = callbacks;
        this.id = id;
    }

    long getId() {
        return id;
    }

    IJanusPluginCallbacks callbacks() {
        return callbacks;
    }

    /**
     * Sends {"janus":"message", "body": message.message, …} with the message's other fields
     * (jsep, apisecret, …) at the top level.
     */
    public void sendMessage(PluginHandleSendMessageCallbacks cb) {
        // request("message") already holds the verb and session_id; send adds the transaction id.
        JSONObject request = server.request("message");
        try {
            request.put("handle_id", id);
            JSONObject message = cb.getMessage();
            // Every key is copied to the top level, with "message" renamed to "body":
            // {"message":{"request":"hangup"}} becomes
            // {"janus":"message","session_id":…,"handle_id":…,"body":{"request":"hangup"}}.
            for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.put("message".equals(key) ? "body" : key, message.get(key));
            }
        } catch (JSONException e) {
            // On a JSON failure the plugin callbacks get the error and nothing is sent.
            callbacks.onCallbackError("janus_server_plugin_message", e.toString());
            return;
        }
        server.sendToHandle(this, request);
    }

    /** An audio-only offer as local description; cb.onSuccess({"type":"offer","sdp":…}). */
    public void createOffer(IPluginHandleWebRTCCallbacks cb) {
        // A null trickle flag counts as false.
        trickle = Boolean.TRUE.equals(cb.getTrickle());
        // The audio track is added only when the connection is first built; later offers
        // renegotiate the same connection and sender.
        if (peerConnection == null) {
            peerConnection = server.factory().createPeerConnection(
                    new PeerConnection.RTCConfiguration(server.iceServers()), observer);
            AudioTrack track = server.factory().createAudioTrack("ARDAMSa0",
                    server.factory().createAudioSource(server.audioConstraints()));
            audioSender = peerConnection.addTrack(track, Collections.singletonList("ARDAMS"));
        }
        JanusMediaConstraints media = cb.getMedia();
        MediaConstraints constraints = new MediaConstraints();
        // Audio is always offered; video is requested only when media is given and asks for it, so
        // a null media gives "false".
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                String.valueOf(media != null && media.getRecvVideo())));
        // The two steps run in order, createOffer then setLocalDescription, and only then does
        // cb.onSuccess get {"type":"offer","sdp":…}; a failure at either step goes to
        // cb.onCallbackError through SdpSteps.
        peerConnection.createOffer(new SdpSteps(cb) {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                peerConnection.setLocalDescription(new SdpSteps(cb) {
                    @Override
                    public void onSetSuccess() {
                        cb.onSuccess(jsep(sdp));
                    }
                }, sdp);
            }
        }, constraints);
    }

    /** Applies the jsep (an answer) as remote description; cb.onSuccess(jsep). */
    public void handleRemoteJsep(IPluginHandleWebRTCCallbacks cb) {
        JSONObject jsep = cb.getJsep();
        // Without an offer made first (or after dispose) there is no connection to apply a remote
        // jsep to, so the error is reported instead.
        if (peerConnection == null || jsep == null) {
            cb.onCallbackError("janus_server_plugin_handle", "no local offer for the remote jsep");
            return;
        }
        SessionDescription sdp = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(jsep.optString("type")), jsep.optString("sdp"));
        peerConnection.setRemoteDescription(new SdpSteps(cb) {
            @Override
            public void onSetSuccess() {
                // The same jsep object that was passed in is handed back.
                cb.onSuccess(jsep);
            }
        }, sdp);
    }

    /** RFC 4733 tones on the audio sender. */
    public void insertDtmf(String tones, int duration, int interToneGap) {
        // Reports failure only by logging: when there is no audio sender yet, when the sender has
        // no DTMF sender, or when insertDtmf rejects the tones.
        if (audioSender == null || audioSender.dtmf() == null
                || !audioSender.dtmf().insertDtmf(tones, duration, interToneGap)) {
            LogUtils.e("insertDtmf failed: " + tones);
        }
    }

    /** PeerConnection stats plus the websocket counters, as the event mediaStatInfo. */
    public void getSdkStat() {
        // Nothing is reported before the first offer or after dispose.
        if (peerConnection == null) return;
        // The report arrives asynchronously, so the socket counters are read from the server at
        // that later time.
        peerConnection.getStats(report -> {
            JSONObject info = new JSONObject();
            try {
                info.put("reConnectSocketCount", server.reConnectSocketCount);
                info.put("closeSocketCount", server.closeSocketCount);
                info.put("openSocketCount", server.openSocketCount);
                info.put("mediaStat", report.toString());
            } catch (JSONException ignored) {
            }
            server.eventCallbacks().onParamsMessage("mediaStatInfo", info.toString());
        });
    }

    void hangup() {
        try {
            // Builds {"message":{"request":"hangup"}}, which sendMessage turns into a body of
            // {"request":"hangup"}.
            JSONObject message = new JSONObject().put("message", new JSONObject().put("request", "hangup"));
            sendMessage(new PluginHandleSendMessageCallbacks(message));
        } catch (JSONException ignored) {
        }
    }

    void dispose() {
        if (peerConnection != null) {
            // Nulling the fields lets a later createOffer build a fresh connection; onCleanup
            // below runs whether or not there was one.
            peerConnection.dispose();
            peerConnection = null;
            audioSender = null;
        }
        callbacks.onCleanup();
    }

    /**
     * Turns a SessionDescription into Janus jsep form, for example Type.OFFER into
     * {"type":"offer","sdp":…}.
     */
    private static JSONObject jsep(SessionDescription sdp) {
        JSONObject jsep = new JSONObject();
        try {
            jsep.put("type", sdp.type.canonicalForm()).put("sdp", sdp.description);
        } catch (JSONException ignored) {
        }
        return jsep;
    }

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // When trickle is off, gathered candidates are not sent as separate trickle requests.
            if (!trickle) return;
            try {
                // Each candidate goes out as {"candidate":…,"sdpMid":…,"sdpMLineIndex":…}.
                trickle(new JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex));
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            // The end of gathering is announced with the marker {"completed":true}.
            if (trickle && newState == PeerConnection.IceGatheringState.COMPLETE) {
                try {
                    trickle(new JSONObject().put("completed", true));
                } catch (JSONException ignored) {
                }
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Remote media is handed to the plugin callbacks as it arrives.
            callbacks.onRemoteStream(stream);
        }
    };

    private void trickle(JSONObject candidate) throws JSONException {
        // No transaction is registered, so the gateway's reply to a trickle falls through to the
        // default case of JanusServer.onMessage.
        server.send(server.request("trickle").put("handle_id", id).put("candidate", candidate), null);
    }

    /** Failures of an SDP step go to its callbacks. */
    private abstract static class SdpSteps implements SdpObserver {
        private final IPluginHandleWebRTCCallbacks cb;

        SdpSteps(IPluginHandleWebRTCCallbacks cb) {
            this.cb = cb;
        }

        /**
         * Empty success handlers let each anonymous subclass override only the step it waits for.
         */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Creation and apply failures both report with the key "janus_server_plugin_handle".
            cb.onCallbackError("janus_server_plugin_handle", error);
        }

        @Override
        public void onSetFailure(String error) {
            cb.onCallbackError("janus_server_plugin_handle", error);
        }
    }
}
