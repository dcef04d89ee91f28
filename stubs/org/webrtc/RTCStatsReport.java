// Stand-in for Google WebRTC 1.0.32006 (org.webrtc, not served on Maven Central; a media engine with
// native code): plain, no media, only the members this app calls.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {

    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{ timestampUs: ").append(timestampUs).append(", stats: [\n");
        for (RTCStats s : stats.values()) {
            sb.append(s).append(",\n");
        }
        return sb.append("] }").toString();
    }
}
