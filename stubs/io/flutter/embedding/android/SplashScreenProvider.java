// Stand-in for the Flutter embedding (not served on Maven Central): only the members this app calls.
package io.flutter.embedding.android;

public interface SplashScreenProvider {

    SplashScreen provideSplashScreen();
}
