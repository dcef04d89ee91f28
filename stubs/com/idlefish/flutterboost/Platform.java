// Stand-in for FlutterBoost 1.x (a Flutter plugin, not served on Maven Central): the configuration FlutterBoost.ConfigBuilder builds.
package com.idlefish.flutterboost;

import android.app.Application;

import com.idlefish.flutterboost.interfaces.INativeRouter;

import io.flutter.embedding.android.FlutterView;

public class Platform {

    final Application application;
    final INativeRouter router;
    final FlutterBoost.BoostLifecycleListener lifecycleListener;
    final int whenEngineStart;
    /**
     * This stub never reads renderMode or isDebug, while FlutterBoost 1.x renders its views with
     * renderMode.
     */
    final FlutterView.RenderMode renderMode;
    final boolean isDebug;

    Platform(Application application, INativeRouter router, FlutterBoost.BoostLifecycleListener lifecycleListener,
             int whenEngineStart, FlutterView.RenderMode renderMode, boolean isDebug) {
        this.application = application;
        this.router = router;
        this.lifecycleListener = lifecycleListener;
        this.whenEngineStart = whenEngineStart;
        this.renderMode = renderMode;
        this.isDebug = isDebug;
    }
}
