// Stand-in for the Flutter embedding (not served on Maven Central): only the type this app names (no bytes are encoded here).
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
