// Stand-in for the Flutter embedding (not served on Maven Central): only the members this app calls.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {

    void add(FlutterPlugin plugin);
}
