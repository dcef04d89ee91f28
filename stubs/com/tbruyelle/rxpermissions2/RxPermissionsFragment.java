// Small working replacement for RxPermissions 0.10 (not served on Maven Central): the headless
// fragment that asks for the permissions and reports the user's answer to RxPermissions.
package com.tbruyelle.rxpermissions2;

import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Map;

import io.reactivex.subjects.PublishSubject;

/**
 * Adds a new fragment for each request and removes it once answered, unlike RxPermissions, which
 * keeps one fragment per activity for all requests.
 */
public class RxPermissionsFragment extends Fragment {

    private String[] mPermissions;
    private PublishSubject<Boolean> mSubject;

    private final ActivityResultLauncher<String[]> mLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

    public RxPermissionsFragment() {
    }

    void setRequest(String[] permissions, PublishSubject<Boolean> subject) {
        mPermissions = permissions;
        mSubject = subject;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSubject == null) {
            // Re-created by the system without a pending request.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        mLauncher.launch(mPermissions);
    }

    private void onResult(Map<String, Boolean> result) {
        boolean granted = !result.isEmpty();
        for (String permission : mPermissions) {
            Boolean one = result.get(permission);
            granted = granted && one != null && one;
        }
        PublishSubject<Boolean> subject = mSubject;
        mSubject = null;
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (subject != null) {
            subject.onNext(granted);
            subject.onComplete();
        }
    }
}
