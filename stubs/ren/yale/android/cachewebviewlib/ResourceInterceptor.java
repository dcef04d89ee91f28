// Small working replacement for CacheWebView 2.x (ren.yale.android.cachewebviewlib, not served on
// Maven Central): the app's veto on caching a url; true lets the url be cached.
package ren.yale.android.cachewebviewlib;

public interface ResourceInterceptor {
    boolean interceptor(String url);
}
