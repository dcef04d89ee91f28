// Stand-in for Google WebRTC 1.0.32006 (org.webrtc, not served on Maven Central; a media engine with
// native code): plain, no media, only the members this app calls.
package org.webrtc;

/** Sends DTMF tones on an audio sender; this stand-in checks them and plays nothing. */
public class DtmfSender {

    /** False for tones outside 0-9 A-D * # , or a duration/gap outside WebRTC's limits. */
    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        return tones.matches("[0-9A-Da-d*#,]*") && duration >= 40 && duration <= 6000 && interToneGap >= 30;
    }
}
