// Stand-in for the Flutter embedding (not served on Maven Central): only the render mode this app names.
package io.flutter.embedding.android;

public class FlutterView {

    public enum RenderMode {
        texture
    }
}
