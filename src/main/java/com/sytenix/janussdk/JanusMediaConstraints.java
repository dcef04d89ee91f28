package com.sytenix.janussdk;

/**
 * What media an offer asks for; audio is always sent and received.
 */
public class JanusMediaConstraints {
    private boolean recvVideo = true;

    public boolean getRecvVideo() {
        return recvVideo;
    }

    public void setRecvVideo(boolean recvVideo) {
        this.recvVideo = recvVideo;
    }
}
