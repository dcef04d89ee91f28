// The app's plugin registrant, as the Flutter tool generates it from the Dart app's plugin list (the Dart app is
// not in this repository): it adds this project's Flutter plugins to an engine.
package io.flutter.plugins;

import android.util.Log;

import com.ixmeto.xs_push_plugin.XsPushPlugin;
import com.ixmeto.xs_statistics.XsStatisticsPlugin;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new XsPushPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin xs_push_plugin, com.ixmeto.xs_push_plugin.XsPushPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new XsStatisticsPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin xs_statistics, com.ixmeto.xs_statistics.XsStatisticsPlugin", e);
        }
    }
}
