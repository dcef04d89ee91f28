// Stand-in for the vivo push SDK 3.x (com.vivo.push, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
package com.vivo.push.model;

/** A notification shown by the vendor; skipContent is what a tap opens. */
public class UPSNotificationMessage {

    private String mContent;
    private String mSkipContent;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getSkipContent() {
        return mSkipContent;
    }

    public void setSkipContent(String skipContent) {
        mSkipContent = skipContent;
    }
}
