// Stand-in for the Flutter embedding (not served on Maven Central): the engine's messenger. There is no Dart VM:
// whoever plays Dart (a test) delivers calls with deliverFromDart and answers native calls through a
// handler set with setDartHandler. Calls run at once on the calling thread.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

    private static final String TAG = "DartExecutor";

    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.Result result = reply == null ? NO_REPLY : reply;
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(call, result);
    }

    /**
     * Delivers a call as Dart would make it on the channel. The native handler's answer goes to
     * reply; with no handler on the channel, reply gets notImplemented(). A RuntimeException thrown
     * by the handler is answered as error("error", message, null), as Flutter does.
     */
    public void deliverFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.Result result = reply == null ? NO_REPLY : reply;
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to handle method call " + method + " on " + channel, e);
            result.error("error", e.getMessage(), null);
        }
    }

    /** Sets (or, with null, removes) the Dart side's handler for native calls on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }
}
