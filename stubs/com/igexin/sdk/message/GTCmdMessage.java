// Stand-in for the Getui push SDK 3.x (com.igexin.sdk, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
package com.igexin.sdk.message;

/** The result of a command sent to the push service; action names the command. */
public class GTCmdMessage extends GTPushMessage {

    private int action;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
