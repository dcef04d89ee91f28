/*
 * Lazily creates one Handler on the main looper and passes each handled message to the registered
 * listener as two strings: the what code and a 64-bit value built from arg1 and arg2. With no
 * listener set, messages are dropped.
 */
package com.sytenix.janussdk.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class GartaRelEventHandler extends Handler {

    private static GartaRelEventHandler gInst;
    private OnEventListener listener;

    private GartaRelEventHandler(Looper looper) {
        super(looper);

    }

    public synchronized static GartaRelEventHandler getInst() {
        if (gInst == null) {
            gInst = new GartaRelEventHandler(Looper.getMainLooper());
        }
        return gInst;
    }

    public void handleMessage(Message msg) {
        if (listener != null) {
            // arg1 fills the high 32 bits and arg2 is added as a signed int, so arg1=1, arg2=5
            // gives 4294967301.
            long value = ((long) msg.arg1 << 32) + msg.arg2;
            listener.onEventChange(msg.what + "", value + "");
        }
    }

    public void setEventListener(OnEventListener listener) {
        this.listener = listener;
    }
}
