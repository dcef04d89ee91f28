// Stand-in for the Flutter embedding (not served on Maven Central): only the members this app calls.
package io.flutter.plugin.common;

public final class MethodCall {

    public final String method;

    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
