// Stand-in for FlutterBoost 1.x (a Flutter plugin, not served on Maven Central): only the members this app calls.
// The container shows a plain view; the page's url and params travel as the intent extras
// EXTRA_URL (String) and EXTRA_PARAMS (a HashMap, as Serializable).
package com.idlefish.flutterboost.containers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.idlefish.flutterboost.FlutterBoost;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

public class BoostFlutterActivity extends Activity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_BACKGROUND_MODE = "background_mode";

    /**
     * Only opaque exists in this stub, while FlutterBoost 1.x also offers transparent.
     */
    public enum BackgroundMode {
        opaque
    }

    public static NewEngineIntentBuilder withNewEngine() {
        return new NewEngineIntentBuilder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The url and params extras are never read here, while FlutterBoost 1.x opens that Flutter
        // page from them.
        setContentView(new FrameLayout(this));
        FlutterEngine engine = FlutterBoost.instance().engineProvider();
        if (engine != null) {
            engine.getActivityControlSurface().attachToActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        FlutterEngine engine = FlutterBoost.instance().engineProvider();
        if (engine != null) {
            engine.getActivityControlSurface().detachFromActivity(this);
        }
        super.onDestroy();
    }

    public static class NewEngineIntentBuilder {

        private String url = "";
        private Map<String, ?> params = new HashMap<>();
        private BackgroundMode backgroundMode = BackgroundMode.opaque;

        public NewEngineIntentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public NewEngineIntentBuilder params(Map<String, ?> params) {
            this.params = params;
            return this;
        }

        public NewEngineIntentBuilder backgroundMode(BackgroundMode backgroundMode) {
            this.backgroundMode = backgroundMode;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, BoostFlutterActivity.class)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_PARAMS, new HashMap<>(params))
                    .putExtra(EXTRA_BACKGROUND_MODE, backgroundMode.name());
        }
    }
}
