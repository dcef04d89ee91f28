// Stand-in for the Flutter embedding (not served on Maven Central): only the members this app calls.
package io.flutter.app;

import android.app.Application;

/** The application base class; the stand-in has no engine to warm up. */
public class FlutterApplication extends Application {
}
