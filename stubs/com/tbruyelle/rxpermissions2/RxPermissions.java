// Small working replacement for RxPermissions 0.10 (com.tbruyelle.rxpermissions2, not served on
// Maven Central), over RxJava 2 and Android's permission API: request(String...) emits true at once
// when every permission is already granted, otherwise asks the user through a headless fragment
// and emits whether all were granted. Only the members this app calls.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final FragmentActivity mActivity;

    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    /** Emits one value: true when all {@code permissions} are granted, after asking if needed. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            if (allGranted(permissions)) {
                return Observable.just(true);
            }
            PublishSubject<Boolean> subject = PublishSubject.create();
            RxPermissionsFragment fragment = new RxPermissionsFragment();
            fragment.setRequest(permissions, subject);
            FragmentManager manager = mActivity.getSupportFragmentManager();
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
            return subject;
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
