// Stand-in for the Flutter embedding (not served on Maven Central): only the type this app names.
package io.flutter.embedding.android;

public interface SplashScreen {
}
