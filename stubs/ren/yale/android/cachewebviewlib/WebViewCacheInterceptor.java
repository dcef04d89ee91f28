// Small working replacement for CacheWebView 2.x (not served on Maven Central): a disk cache for
// the static resources a WebView loads. A GET of an http(s) url whose extension the
// CacheExtensionConfig accepts (and the ResourceInterceptor allows) is answered from the cache
// directory, or fetched once with the configured timeouts, stored, and answered from disk. The
// directory is trimmed to the configured size, least recently used files first. Anything else
// gets null, so the WebView loads it itself.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class WebViewCacheInterceptor {

    private static final String TAG = "CacheWebView";

    private final File mCacheDir;
    private final long mCacheSize;
    private final long mConnectTimeoutSecond;
    private final long mReadTimeoutSecond;
    private final CacheExtensionConfig mExtensionConfig;
    private final boolean mDebug;
    private final ResourceInterceptor mResourceInterceptor;

    WebViewCacheInterceptor(Builder builder) {
        mCacheDir = builder.mCachePath;
        mCacheSize = builder.mCacheSize;
        mConnectTimeoutSecond = builder.mConnectTimeoutSecond;
        mReadTimeoutSecond = builder.mReadTimeoutSecond;
        mExtensionConfig = builder.mExtensionConfig;
        mDebug = builder.mDebug;
        mResourceInterceptor = builder.mResourceInterceptor;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return load(request.getUrl().toString(), request.getRequestHeaders());
    }

    public WebResourceResponse interceptRequest(String url) {
        return load(url, Collections.<String, String>emptyMap());
    }

    private WebResourceResponse load(String url, Map<String, String> headers) {
        String extension = extensionOf(url);
        if (extension == null || !mExtensionConfig.canCache(extension)) {
            return null;
        }
        if (mResourceInterceptor != null && !mResourceInterceptor.interceptor(url)) {
            return null;
        }
        File file = new File(mCacheDir, md5(url));
        if (file.isFile()) {
            file.setLastModified(System.currentTimeMillis());
            log("from cache: " + url);
        } else if (!fetch(url, headers, file)) {
            return null;
        }
        try {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new WebResourceResponse(mime, "UTF-8", new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    private boolean fetch(String url, Map<String, String> headers, File target) {
        File temp = new File(mCacheDir, target.getName() + ".tmp");
        HttpURLConnection connection = null;
        try {
            if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
                return false;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout((int) (mConnectTimeoutSecond * 1000));
            connection.setReadTimeout((int) (mReadTimeoutSecond * 1000));
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!temp.renameTo(target)) {
                return false;
            }
            log("cached: " + url);
            trim();
            return target.isFile();
        } catch (Exception e) {
            log("fetch failed: " + url + " " + e);
            return false;
        } finally {
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void trim() {
        File[] files = mCacheDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > mCacheSize) {
                file.delete();
            }
        }
    }

    private static String extensionOf(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1) {
            return null;
        }
        return path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private void log(String message) {
        if (mDebug) {
            Log.d(TAG, message);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {

        private File mCachePath;
        private long mCacheSize = 100L * 1024 * 1024;
        private long mConnectTimeoutSecond = 20;
        private long mReadTimeoutSecond = 20;
        private CacheExtensionConfig mExtensionConfig = new CacheExtensionConfig();
        private boolean mDebug = true;
        private ResourceInterceptor mResourceInterceptor;

        public Builder(Context context) {
            mCachePath = new File(context.getCacheDir(), "CacheWebViewCache");
        }

        public Builder setCachePath(File file) {
            if (file != null) {
                mCachePath = file;
            }
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            if (cacheSize > 1024) {
                mCacheSize = cacheSize;
            }
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            if (connectTimeoutSecond >= 0) {
                mConnectTimeoutSecond = connectTimeoutSecond;
            }
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            if (readTimeoutSecond >= 0) {
                mReadTimeoutSecond = readTimeoutSecond;
            }
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            if (config != null) {
                mExtensionConfig = config;
            }
            return this;
        }

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public Builder setResourceInterceptor(ResourceInterceptor interceptor) {
            mResourceInterceptor = interceptor;
            return this;
        }

        WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
