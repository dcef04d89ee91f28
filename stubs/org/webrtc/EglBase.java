// Stand-in for Google WebRTC 1.0.32006 (org.webrtc, not served on Maven Central; a media engine with
// native code): plain, no media, only the members this app calls.
package org.webrtc;

/** The EGL context shared by video renderers and codecs; this app only creates one. */
public interface EglBase {

    static EglBase create() {
        return new EglBase() {
            @Override
            public void release() {
            }
        };
    }

    void release();
}
