/*
 * Issues a GET through AndroidAsync's shared default client, with the params map URL-encoded into
 * the query string.
 */
package com.sytenix.janussdk.utils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET with the parameters in the query string; the JSON answer goes to the callback on
 * AndroidAsync's thread.
 */
public class HttpUtil {
    public static void get(String url, Map<String, Object> params, AsyncHttpClient.JSONObjectCallback callback) {
        StringBuilder query = new StringBuilder();
        try {
            // Order follows the map's iteration order; a null params map throws a
            // NullPointerException.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Example: {a=1, q="x y"} gives ?a=1&q=x+y, and a null value is sent as the text
                // null.
                query.append(query.length() == 0 ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every JVM, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
        AsyncHttpClient.getDefaultInstance().executeJSONObject(new AsyncHttpGet(url + query), callback);
    }
}
