// Stand-in for FlutterBoost 1.x (a Flutter plugin, not served on Maven Central): only the members this app calls.
package com.idlefish.flutterboost;

import java.util.Map;

public class Utils {

    /** Appends the params to the url as a query string (key=value joined by &amp;), without encoding. */
    public static String assembleUrl(String url, Map<String, Object> urlParams) {
        if (urlParams == null || urlParams.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> entry : urlParams.entrySet()) {
            builder.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
            separator = '&';
        }
        return builder.toString();
    }
}
