// Stand-in for the vivo push SDK 3.x (com.vivo.push, not served on Maven Central; a push vendor):
// plain, only the members this app calls.
// A caller (a test) plays the vendor through deliverRegId / deliverNotificationClicked /
// deliverTransmissionMessage: once push is turned on, each reaches the
// OpenClientPushMessageReceiver subclasses the app's manifest declares.
package com.vivo.push;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only whether push is on and the last delivered regId; initialize and checkManifest do
 * nothing here, whereas the vivo SDK sets up and checks its service.
 */
public class PushClient {

    private static PushClient sInstance;

    private final Context mContext;
    private boolean mTurnedOn;
    private String mRegId;

    private PushClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushClient(context);
        }
        return sInstance;
    }

    public void initialize() {
    }

    public void checkManifest() {
    }

    /**
     * Always true here, whereas the vivo SDK reports whether this device supports its push.
     */
    public boolean isSupport() {
        return true;
    }

    /**
     * Reports success at once with no server round trip, unlike the vivo SDK, which answers later.
     */
    public void turnOnPush(IPushActionListener listener) {
        mTurnedOn = true;
        if (listener != null) {
            listener.onStateChanged(0);
        }
    }

    public String getRegId() {
        return mRegId;
    }

    /** The vendor assigned this device {@code regId}. */
    public boolean deliverRegId(String regId) {
        if (!mTurnedOn) {
            return false;
        }
        mRegId = regId;
        for (OpenClientPushMessageReceiver receiver : receivers()) {
            receiver.onReceiveRegId(mContext, regId);
        }
        return true;
    }

    /** The user tapped a vendor notification. */
    public boolean deliverNotificationClicked(UPSNotificationMessage message) {
        if (!mTurnedOn) {
            return false;
        }
        for (OpenClientPushMessageReceiver receiver : receivers()) {
            receiver.onNotificationMessageClicked(mContext, message);
        }
        return true;
    }

    /** A pass-through message arrived. */
    public boolean deliverTransmissionMessage(UnvarnishedMessage message) {
        if (!mTurnedOn) {
            return false;
        }
        for (OpenClientPushMessageReceiver receiver : receivers()) {
            receiver.onTransmissionMessage(mContext, message);
        }
        return true;
    }

    private List<OpenClientPushMessageReceiver> receivers() {
        List<OpenClientPushMessageReceiver> result = new ArrayList<>();
        try {
            PackageInfo info = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_RECEIVERS);
            if (info.receivers == null) {
                return result;
            }
            for (ActivityInfo receiverInfo : info.receivers) {
                Class<?> cls;
                try {
                    cls = Class.forName(receiverInfo.name, true, mContext.getClassLoader());
                } catch (ClassNotFoundException e) {
                    continue;
                }
                if (OpenClientPushMessageReceiver.class.isAssignableFrom(cls)) {
                    result.add((OpenClientPushMessageReceiver) cls.getDeclaredConstructor().newInstance());
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the vivo push receiver", e);
        }
    }
}
