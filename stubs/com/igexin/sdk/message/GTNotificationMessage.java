// Stand-in for the Getui push SDK 3.x (com.igexin.sdk, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
package com.igexin.sdk.message;

/** A notification shown by the SDK. */
public class GTNotificationMessage extends GTPushMessage {

    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
