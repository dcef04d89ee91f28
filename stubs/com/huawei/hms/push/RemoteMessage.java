// Stand-in for Huawei HMS Push 5.x (com.huawei.hms.push, not served on Maven Central; a push
// vendor): plain, only the members this app calls.
package com.huawei.hms.push;

/** A pass-through message with its data. */
public class RemoteMessage {

    private final String mData;

    public RemoteMessage(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "RemoteMessage{data=" + mData + "}";
    }
}
