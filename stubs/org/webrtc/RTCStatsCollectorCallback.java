// Stand-in for Google WebRTC 1.0.32006 (org.webrtc, not served on Maven Central; a media engine with
// native code): plain, no media, only the members this app calls.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
