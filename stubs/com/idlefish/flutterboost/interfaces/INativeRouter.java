// Stand-in for FlutterBoost 1.x (a Flutter plugin, not served on Maven Central): only the members this app calls.
package com.idlefish.flutterboost.interfaces;

import android.content.Context;

import java.util.Map;

/** Opens the page Dart asks for (native or Flutter); the app provides it. */
public interface INativeRouter {

    void openContainer(Context context, String url, Map<String, Object> urlParams, int requestCode, Map<String, Object> exts);
}
