// Stand-in for the Getui push SDK 3.x (com.igexin.sdk, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
package com.igexin.sdk.message;

/** A pass-through message: the payload goes to the app as it is. */
public class GTTransmitMessage extends GTPushMessage {

    private byte[] payload;
    private String payloadId;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }
}
