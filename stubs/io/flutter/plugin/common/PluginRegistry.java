// Stand-in for the Flutter embedding (not served on Maven Central): only the members this app calls.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {

    /** The v1 way a plugin is handed its messenger and context. */
    interface Registrar {
        BinaryMessenger messenger();

        Context activeContext();
    }
}
