// Stand-in for the Flutter embedding (not served on Maven Central): only the members this app calls.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {

    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
