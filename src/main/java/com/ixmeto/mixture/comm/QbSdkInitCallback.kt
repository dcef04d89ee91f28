/*
 * Logs each QbSdk pre-init stage to logcat, with the boolean reported when view initialisation
 * finishes.
 */
package com.ixmeto.mixture.comm

import android.util.Log
import com.tencent.smtt.sdk.QbSdk

class QbSdkInitCallback : QbSdk.PreInitCallback {
    override fun onViewInitFinished(b: Boolean) {
        Log.d("initQbSdk", " onViewInitFinished is $b")

    }

    override fun onCoreInitFinished() {
        Log.d("initQbSdk", " onCoreInitFinished ")
    }
}
