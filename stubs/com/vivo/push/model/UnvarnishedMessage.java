// Stand-in for the vivo push SDK 3.x (com.vivo.push, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
package com.vivo.push.model;

/** A pass-through message. */
public class UnvarnishedMessage {

    private final String mMessage;

    public UnvarnishedMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
