// Stand-in for Huawei HMS Push 5.x (com.huawei.hms.push, not served on Maven Central; a push
// vendor): plain, only the members this app calls.
// The app's receiver of HMS events: a service the app declares in its manifest. A caller (a test)
// plays HMS through deliverNewToken / deliverMessage, which create that declared service and call
// it as HMS does.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onTokenError(Exception exception) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /** HMS hands the app a new push token. Returns false when the manifest declares no service. */
    public static boolean deliverNewToken(Context context, String token) {
        HmsMessageService service = create(context.getApplicationContext());
        if (service == null) {
            return false;
        }
        service.onCreate();
        service.onNewToken(token);
        service.onDestroy();
        return true;
    }

    /** HMS hands the app a pass-through message. Returns false when the manifest declares no service. */
    public static boolean deliverMessage(Context context, RemoteMessage message) {
        HmsMessageService service = create(context.getApplicationContext());
        if (service == null) {
            return false;
        }
        service.onCreate();
        service.onMessageReceived(message);
        service.onDestroy();
        return true;
    }

    private static HmsMessageService create(Context app) {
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
                if (HmsMessageService.class.isAssignableFrom(cls)) {
                    HmsMessageService service = (HmsMessageService) cls.getDeclaredConstructor().newInstance();
                    service.attachBaseContext(app);
                    return service;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the HMS message service", e);
        }
    }
}
