// Stand-in for the Flutter embedding (not served on Maven Central): only the members this app calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {

    Activity getActivity();
}
