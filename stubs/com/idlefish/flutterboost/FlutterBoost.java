// Stand-in for FlutterBoost 1.x (a Flutter plugin, not served on Maven Central): only the members this app calls.
// init() creates the one stand-in engine at once (whatever whenEngineStart says) and calls the lifecycle
// listener synchronously. Dart opens a page with "openPage" on the "flutter_boost" channel
// (arguments: url, urlParams, exts), which goes to the app's INativeRouter.
package com.idlefish.flutterboost;

import android.app.Application;

import com.idlefish.flutterboost.interfaces.INativeRouter;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class FlutterBoost {

    private static final FlutterBoost INSTANCE = new FlutterBoost();

    private Platform platform;
    private FlutterEngine engine;

    public static FlutterBoost instance() {
        return INSTANCE;
    }

    public void init(Platform platform) {
        this.platform = platform;
        BoostLifecycleListener listener = platform.lifecycleListener;
        if (listener != null) {
            listener.beforeCreateEngine();
        }
        engine = new FlutterEngine(platform.application);
        new MethodChannel(engine.getDartExecutor(), "flutter_boost").setMethodCallHandler((call, result) -> {
            if ("openPage".equals(call.method)) {
                openPage(call.arguments, result);
            } else {
                // Only openPage is answered here; the other calls FlutterBoost 1.x handles on this
                // channel, such as closePage, get notImplemented in this stub.
                result.notImplemented();
            }
        });
        if (listener != null) {
            listener.onPluginsRegistered();
            listener.onEngineCreated();
        }
    }

    @SuppressWarnings("unchecked")
    private void openPage(Object arguments, MethodChannel.Result result) {
        Map<String, Object> args = arguments instanceof Map ? (Map<String, Object>) arguments : new HashMap<>();
        Map<String, Object> urlParams = (Map<String, Object>) args.get("urlParams");
        Map<String, Object> exts = (Map<String, Object>) args.get("exts");
        platform.router.openContainer(platform.application, (String) args.get("url"),
                urlParams == null ? new HashMap<>() : urlParams, 0, exts == null ? new HashMap<>() : exts);
        // This stub replies null at once, while FlutterBoost 1.x replies only when the opened page
        // closes and passes back that page's result.
        result.success(null);
    }

    public FlutterEngine engineProvider() {
        return engine;
    }

    public interface BoostLifecycleListener {
        void beforeCreateEngine();

        void onEngineCreated();

        void onPluginsRegistered();

        void onEngineDestroy();
    }

    public static class ConfigBuilder {

        public static final int ANY_ACTIVITY_CREATED = 1;

        private final Application application;
        private final INativeRouter router;
        private BoostLifecycleListener lifecycleListener;
        private int whenEngineStart = ANY_ACTIVITY_CREATED;
        private FlutterView.RenderMode renderMode = FlutterView.RenderMode.texture;
        private boolean isDebug;

        public ConfigBuilder(Application application, INativeRouter router) {
            this.application = application;
            this.router = router;
        }

        public ConfigBuilder isDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public ConfigBuilder whenEngineStart(int whenEngineStart) {
            this.whenEngineStart = whenEngineStart;
            return this;
        }

        public ConfigBuilder renderMode(FlutterView.RenderMode renderMode) {
            this.renderMode = renderMode;
            return this;
        }

        public ConfigBuilder lifecycleListener(BoostLifecycleListener lifecycleListener) {
            this.lifecycleListener = lifecycleListener;
            return this;
        }

        public Platform build() {
            return new Platform(application, router, lifecycleListener, whenEngineStart, renderMode, isDebug);
        }
    }
}
