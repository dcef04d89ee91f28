// Stand-in for the Getui push SDK 3.x (com.igexin.sdk, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
package com.igexin.sdk.message;

/** The result of a feedback command (action 10006). */
public class FeedbackCmdMessage extends GTCmdMessage {

    private String actionId;
    private String result;
    private long timeStamp;

    public FeedbackCmdMessage() {
        setAction(10006);
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
