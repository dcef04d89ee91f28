/*
 * A service that, on each start command, posts one ongoing low-importance notification under a
 * fixed id, creating its channel first on Android O and later, and cancels that same id when it is
 * destroyed; it cannot be bound.
 */
package com.sytenix.janussdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Shows an ongoing "in call" notification while a call runs (started by GartaRel.call, stopped by
 * hangup).
 */
public class JanusNotificationService extends Service {
    private static final String CHANNEL_ID = "janus_call";
    private static final int NOTIFICATION_ID = 9001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this on every start is allowed, because an existing channel with the same id
            // is kept rather than duplicated.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.janus_call_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.sym_call_outgoing)
                .setContentTitle(getString(R.string.janus_call_in_progress))
                .setOngoing(true)
                .build());
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, so
        // the notification is not posted again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
