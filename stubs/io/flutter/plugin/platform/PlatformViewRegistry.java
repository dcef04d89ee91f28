// Stand-in for the Flutter embedding (not served on Maven Central): only the members this app calls.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** Keeps the platform-view factories by view type. */
public class PlatformViewRegistry {

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** Returns false, keeping the first factory, when the view type is already registered. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }
}
