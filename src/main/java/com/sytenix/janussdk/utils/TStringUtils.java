/*
 * True for non-null, non-empty text; whitespace-only text still counts.
 */
package com.sytenix.janussdk.utils;

public class TStringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
