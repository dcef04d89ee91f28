// Stand-in for the Getui push SDK 3.x (com.igexin.sdk, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
// The app's receiver of SDK events: a service the app declares in its manifest and registers with
// PushManager.registerPushIntentService. PushManager's deliver* methods create it and call it as the
// SDK does.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    interface Event {
        void deliverTo(GTIntentService service);
    }

    /**
     * Creates the app's GTIntentService subclass {@code cls} (registered with
     * PushManager.registerPushIntentService), hands it {@code event} and destroys it.
     */
    static boolean deliver(Context context, Class<? extends GTIntentService> cls, Event event) {
        GTIntentService service;
        try {
            service = cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the push intent service", e);
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        try {
            event.deliverTo(service);
        } finally {
            service.onDestroy();
        }
        return true;
    }
}
