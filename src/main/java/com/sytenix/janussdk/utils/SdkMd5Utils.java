/*
 * Hashes text with MD5 over its UTF-8 bytes and formats the 16 digest bytes as 32 lower-case hex
 * characters.
 */
package com.sytenix.janussdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SdkMd5Utils {
    /** lower-case hex MD5 of the UTF-8 text */
    public static String md5Encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns a byte such as -1 into 255, which is written as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every JVM, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }
}
