/*
 * Makes each value set reach observers at most once: setValue raises the pending flag, and the
 * first wrapped observer to run clears it and forwards the value, so other observers and later
 * re-deliveries of the same value are dropped.
 */
package com.talderex.lib_offline_res_match.livedatabus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.talderex.lib_offline_res_match.core.MatchLogPrintHelper

import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveData<T : Any?> : MutableLiveData<T?>() {
    /**
     * Starts true, so a value already held can reach the first observer once.
     */
    private val mPending = AtomicBoolean(true)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T?>) {
        if (hasActiveObservers()) {
            MatchLogPrintHelper.d("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.")
        }

        // Observe the internal MutableLiveData
        super.observe(owner, Observer<T?> { o ->
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(o)
            }
        })
    }

    override fun setValue(value: T?) {
        mPending.set(true)
        super.setValue(value)
    }

}
