// Small working replacement for CacheWebView 2.x (not served on Maven Central): the set of file
// extensions whose resources are cached on disk, a default set of static web resources that the
// app edits with addExtension / removeExtension.
package ren.yale.android.cachewebviewlib.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CacheExtensionConfig {

    private final Set<String> mExtensions = new HashSet<>(Arrays.asList(
            "js", "css", "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "svg",
            "woff", "woff2", "ttf", "otf", "eot", "swf"));

    public CacheExtensionConfig addExtension(String extension) {
        mExtensions.add(normalize(extension));
        return this;
    }

    public CacheExtensionConfig removeExtension(String extension) {
        mExtensions.remove(normalize(extension));
        return this;
    }

    /** Whether a resource with this extension is cached. */
    public boolean canCache(String extension) {
        return extension != null && mExtensions.contains(normalize(extension));
    }

    private static String normalize(String extension) {
        String e = extension.trim().toLowerCase(Locale.ROOT);
        return e.startsWith(".") ? e.substring(1) : e;
    }
}
