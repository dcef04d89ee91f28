// Stand-in for the Getui push SDK 3.x (com.igexin.sdk, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
// A caller (a test) plays the push service through the deliver* methods: each reaches the
// GTIntentService subclass the app registered with registerPushIntentService, once initialize() has
// run and while push is turned on, as the SDK would deliver it.
package com.igexin.sdk;

import android.content.Context;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private boolean mInitialized;
    private boolean mPushOn = true;
    private int mHwBadgeNum;
    private IUserLoggerInterface mLogger;
    private Class<? extends GTIntentService> mIntentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        mInitialized = true;
        log("initialize");
    }

    public void checkManifest(Context context) {
    }

    /** Names the app's service that receives the SDK's events. */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        mIntentService = service;
    }

    public boolean isPushTurnedOn(Context context) {
        return mPushOn;
    }

    public void turnOnPush(Context context) {
        mPushOn = true;
        log("turnOnPush");
    }

    public void turnOffPush(Context context) {
        mPushOn = false;
        log("turnOffPush");
    }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) {
        mLogger = logger;
    }

    public boolean setHwBadgeNum(Context context, int num) {
        mHwBadgeNum = num;
        return true;
    }

    public boolean deliverClientId(Context context, String clientId) {
        return deliver(context, s -> s.onReceiveClientId(s, clientId));
    }

    public boolean deliverServicePid(Context context, int pid) {
        return deliver(context, s -> s.onReceiveServicePid(s, pid));
    }

    public boolean deliverOnlineState(Context context, boolean online) {
        return deliver(context, s -> s.onReceiveOnlineState(s, online));
    }

    /** A pass-through message. */
    public boolean deliverMessageData(Context context, GTTransmitMessage message) {
        return deliver(context, s -> s.onReceiveMessageData(s, message));
    }

    public boolean deliverNotificationArrived(Context context, GTNotificationMessage message) {
        return deliver(context, s -> s.onNotificationMessageArrived(s, message));
    }

    public boolean deliverNotificationClicked(Context context, GTNotificationMessage message) {
        return deliver(context, s -> s.onNotificationMessageClicked(s, message));
    }

    public boolean deliverCommandResult(Context context, GTCmdMessage message) {
        return deliver(context, s -> s.onReceiveCommandResult(s, message));
    }

    private boolean deliver(Context context, GTIntentService.Event event) {
        if (!mInitialized || !mPushOn || mIntentService == null) {
            return false;
        }
        return GTIntentService.deliver(context, mIntentService, event);
    }

    private void log(String message) {
        if (mLogger != null) {
            mLogger.log(message);
        }
    }
}
