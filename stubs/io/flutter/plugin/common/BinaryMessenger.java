// Stand-in for the Flutter embedding (not served on Maven Central): only what MethodChannel needs.
// Without a Dart VM no bytes are encoded: a channel passes method calls and replies as objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets (or, with null, removes) the native handler that answers calls Dart makes on the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a native call to the Dart side of the channel; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
