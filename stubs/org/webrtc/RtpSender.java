// Stand-in for Google WebRTC 1.0.32006 (org.webrtc, not served on Maven Central; a media engine with
// native code): plain, no media, only the members this app calls.
package org.webrtc;

public class RtpSender {

    private final MediaStreamTrack track;
    private final DtmfSender dtmf;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        this.dtmf = track instanceof AudioTrack ? new DtmfSender() : null;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** null for a video sender */
    public DtmfSender dtmf() {
        return dtmf;
    }
}
