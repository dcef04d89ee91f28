// Stand-in for the Getui push SDK 3.x (com.igexin.sdk, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
// The app's receiver of SDK events: a service the app declares in its manifest. PushManager's
// deliver* methods create it and call it as the SDK does.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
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
     * Creates the GTIntentService subclass that the app's manifest declares, hands it {@code event}
     * and destroys it. Returns false when the manifest declares none.
     */
    static boolean deliver(Context context, Event event) {
        Context app = context.getApplicationContext();
        GTIntentService service = create(app);
        if (service == null) {
            return false;
        }
        service.onCreate();
        try {
            event.deliverTo(service);
        } finally {
            service.onDestroy();
        }
        return true;
    }

    private static GTIntentService create(Context app) {
        try {
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services == null) {
                return null;
            }
            for (ServiceInfo serviceInfo : info.services) {
                Class<?> cls;
                try {
                    cls = Class.forName(serviceInfo.name, true, app.getClassLoader());
                } catch (ClassNotFoundException e) {
                    continue;
                }
                if (GTIntentService.class.isAssignableFrom(cls)) {
                    GTIntentService service = (GTIntentService) cls.getDeclaredConstructor().newInstance();
                    service.attachBaseContext(app);
                    return service;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the push intent service", e);
        }
    }
}
