// Stand-in for Google WebRTC 1.0.32006 (org.webrtc, not served on Maven Central; a media engine with
// native code): plain, no media, only the members this app calls.
package org.webrtc;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
