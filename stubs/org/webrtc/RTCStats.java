// Stand-in for Google WebRTC 1.0.32006 (org.webrtc, not served on Maven Central; a media engine with
// native code): plain, no media, only the members this app calls.
package org.webrtc;

import java.util.Map;

/** One stats object (e.g. "outbound-rtp") with its members. */
public class RTCStats {

    private final long timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{ timestampUs: ").append(timestampUs)
                .append(", type: ").append(type).append(", id: ").append(id);
        for (Map.Entry<String, Object> member : members.entrySet()) {
            sb.append(", ").append(member.getKey()).append(": ").append(member.getValue());
        }
        return sb.append(" }").toString();
    }
}
