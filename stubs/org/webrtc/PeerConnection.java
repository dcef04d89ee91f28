// Stand-in for Google WebRTC 1.0.32006 (org.webrtc, not served on Maven Central; a media engine with
// native code): plain, no media, only the members this app calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Plain peer connection: it writes SDP offers, announces one host candidate, takes a remote
 * answer as "connected" (giving a remote audio stream) and reports packet counts from the time
 * since then. No media flows.
 */
public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** The members of the library's observer that this app implements. */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceGatheringChange(IceGatheringState newState);

        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final Random random = new Random();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private long connectedAtMs;
    private boolean disposed;

    /**
     * The configuration, ICE servers included, is ignored here, while the library uses it to
     * gather candidates.
     */
    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        return sender;
    }

    /**
     * The offer is handed over synchronously on the caller's thread; in the library, createOffer
     * returns at once and the observer is called later on the signaling thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (disposed) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        boolean audio = constraints.isTrue("OfferToReceiveAudio");
        for (RtpSender sender : senders) {
            audio |= sender.track() instanceof AudioTrack;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(Math.abs(random.nextLong()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String ice = "a=ice-ufrag:" + token(4) + "\r\na=ice-pwd:" + token(24) + "\r\na=setup:actpass\r\n";
        int mid = 0;
        if (audio) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8\r\nc=IN IP4 0.0.0.0\r\n").append(ice)
                    .append("a=mid:").append(mid++).append("\r\na=sendrecv\r\na=rtcp-mux\r\n")
                    .append("a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n");
        }
        if (constraints.isTrue("OfferToReceiveVideo")) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n").append(ice)
                    .append("a=mid:").append(mid).append("\r\na=recvonly\r\na=rtcp-mux\r\na=rtpmap:96 VP8/90000\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Gathering starts here: one host candidate, then COMPLETE. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Gathering here is synchronous and gives one loopback host candidate; the library gathers
        // asynchronously from real interfaces and ICE servers.
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + random.nextInt(20000)) + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** An answer with an audio section to our offer "connects" and brings the remote audio stream. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only an ANSWER with an audio section is accepted here, while the library also accepts a
        // remote offer.
        if (localDescription == null || sdp.type != SessionDescription.Type.ANSWER
                || !sdp.description.startsWith("v=0") || !sdp.description.contains("m=audio")) {
            sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp");
            return;
        }
        remoteDescription = sdp;
        connectedAtMs = System.currentTimeMillis();
        sdpObserver.onSetSuccess();
        MediaStream stream = new MediaStream("remote");
        stream.addTrack(new AudioTrack("remote-audio"));
        observer.onAddStream(stream);
    }

    /** Opus at 20 ms a packet, counted from the answer on; nothing before it. */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis();
        // Counts come from elapsed time (50 packets, 4000 bytes a second), not measured traffic as
        // in the library.
        long packets = remoteDescription == null ? 0 : (now - connectedAtMs) / 20;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (String type : new String[]{"outbound-rtp", "inbound-rtp"}) {
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("kind", "audio");
            members.put(type.startsWith("out") ? "packetsSent" : "packetsReceived", packets);
            members.put(type.startsWith("out") ? "bytesSent" : "bytesReceived", packets * 80);
            stats.put(type, new RTCStats(now * 1000, type, type + "-audio", members));
        }
        callback.onStatsDelivered(new RTCStatsReport(now * 1000, stats));
    }

    public void dispose() {
        // Frees nothing, unlike the library, which releases the native connection here.
        disposed = true;
        senders.clear();
    }

    private String token(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toString(random.nextInt(36), 36));
        }
        return sb.toString();
    }

    /** A STUN or TURN server. */
    public static class IceServer {

        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {

            private final List<String> mUrls;
            private String mUsername = "";
            private String mPassword = "";

            Builder(List<String> urls) {
                mUrls = urls;
            }

            public Builder setUsername(String username) {
                mUsername = username;
                return this;
            }

            public Builder setPassword(String password) {
                mPassword = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(mUrls, mUsername, mPassword);
            }
        }
    }
}
