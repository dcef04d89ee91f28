// Stand-in for Google WebRTC 1.0.32006 (org.webrtc, not served on Maven Central; a media engine with
// native code): plain, no media, only the members this app calls.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class PeerConnection {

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
