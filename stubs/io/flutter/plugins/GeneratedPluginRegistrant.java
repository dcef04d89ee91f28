// Stand-in for the plugin registrant that the Flutter tool generates from the Dart app's plugin list
// (the Dart app is not in this repository): it adds this project's Flutter plugins to an engine.
// The plugins are named, not imported, so the stand-ins compile on their own; one that is not in the
// build is logged and skipped.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class GeneratedPluginRegistrant {

    private static final String TAG = "GeneratedPluginRegistrant";

    private static final String[] PLUGINS = {
            "com.ixmeto.xs_push_plugin.XsPushPlugin",
            "com.ixmeto.xs_statistics.XsStatisticsPlugin",
    };

    public static void registerWith(FlutterEngine flutterEngine) {
        for (String name : PLUGINS) {
            try {
                flutterEngine.getPlugins().add(
                        (FlutterPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                Log.e(TAG, "Error registering plugin " + name, e);
            }
        }
    }
}
