// Stand-in for the Flutter embedding (not served on Maven Central): the engine, without a Dart VM. Like the real
// engine it adds the app's plugins listed by io.flutter.plugins.GeneratedPluginRegistrant when it is created.
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {

    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final FlutterEnginePluginRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        pluginRegistry = new FlutterEnginePluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this, dartExecutor));
        registerPlugins();
    }

    private void registerPlugins() {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, this);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "No GeneratedPluginRegistrant found, no plugins registered");
        } catch (Exception e) {
            Log.e(TAG, "Failed to register plugins", e);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    /** What a container uses to attach the engine's plugins to its activity. */
    public FlutterEnginePluginRegistry getActivityControlSurface() {
        return pluginRegistry;
    }
}
