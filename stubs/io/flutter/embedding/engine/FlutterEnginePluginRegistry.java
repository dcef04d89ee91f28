// Stand-in for the Flutter embedding (not served on Maven Central): the engine's plugin list. It attaches each added
// plugin to the engine, and the ActivityAware ones to the activity the engine is shown in.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterEnginePluginRegistry implements PluginRegistry {

    private static final String TAG = "FlutterEnginePluginRegistry";

    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Activity activity;
    private ActivityPluginBinding activityBinding;

    FlutterEnginePluginRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    /** Adds a plugin once per class: it is attached to the engine, and to the current activity if any. */
    @Override
    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Plugin " + plugin.getClass().getName() + " is already added to this engine");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** Called by a container when it shows the engine: the ActivityAware plugins get its activity. */
    public void attachToActivity(Activity newActivity) {
        if (activity != null) {
            detachFromActivity();
        }
        activity = newActivity;
        activityBinding = () -> newActivity;
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    /** Called by a container when it goes; does nothing if the engine is shown in another activity. */
    public void detachFromActivity(Activity oldActivity) {
        if (activity == oldActivity) {
            detachFromActivity();
        }
    }

    private void detachFromActivity() {
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activity = null;
        activityBinding = null;
    }
}
