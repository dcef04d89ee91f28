/*
 * Provides helpers for building requests: a six-digit random string, a lowercase hex SHA-256
 * digest, and three formatters. Each formatter sorts a String map by key, then can URL-encode the
 * values and lowercase the keys. formatUrlGetMap returns the result as an insertion-ordered map,
 * while the other two join it into a key=value&key=value string. All three skip empty keys. If any
 * step throws, for example a null key reaching the comparator or a null value being encoded, they
 * log the error and return null. The methods share no state, so they can be called in any order.
 */
package com.sytenix.janussdk.watch;

import android.text.TextUtils;

import com.sytenix.janussdk.utils.LogUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpParameterUtils {

    public static final String GROUP = "com.dzone.wx";
    public static final String BINDCLIENT = "wxid_example000000";
    public static String getRand() {
        // Math.random() is in [0,1), so the product falls in [100000, 1000000), and the cast
        // truncates it to a six-digit number from 100000 to 999999; for example, 0.5 gives
        // (4.5+1)*100000 = 550000.
        int rand = (int)((Math.random() * 9 + 1) * 100000);
        return String.valueOf(rand);
    }

    public static String getSHA256StrJava(String str) {
        MessageDigest messageDigest;
        // Stays empty, and is returned as "", if the platform has no SHA-256 implementation;
        // otherwise it holds the 64-character hex form of the 32-byte digest.
        String encodeStr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
            encodeStr = byte2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encodeStr;
    }

    /**
     * Turns each byte into two lowercase hex characters, so the output is always twice the input
     * length.
     */
    private static String byte2Hex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        String temp = null;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps the signed byte to 0..255, so byte -1 becomes "ff" instead of
            // a sign-extended "ffffffff".
            temp = Integer.toHexString(bytes[i] & 0xFF);
            // toHexString drops leading zeros, so values below 16 get a padding 0: byte 10 gives
            // "a", which is written as "0a".
            if (temp.length() == 1) {
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }

    /***
     * 对所有传入参数按照字段名从小到大排列
     */
    public static Map<String, String> formatUrlGetMap(Map<String, String> parameters, boolean needEncode, boolean lowerCase) {
        try {

            List<Map.Entry<String, String>> params = new ArrayList<>(parameters.entrySet());

            // String.compareTo orders keys by UTF-16 code units, so uppercase letters sort before
            // lowercase ones ("B" before "a"). A null key makes compare throw whenever there is
            // more than one entry, which ends in the catch with a null result.
            Collections.sort(params, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    return (o1.getKey()).compareTo(o2.getKey());
                }
            });

            // LinkedHashMap keeps the sorted insertion order. With lowerCase, keys that differ
            // only in case collapse: {A=1, a=2} sorts to A, a, so "a" is put twice and the map
            // ends as {a=2}.
            Map<String, String> sorted = new LinkedHashMap<>();
            for (Map.Entry<String, String> item : params) {
                if (!TextUtils.isEmpty(item.getKey())) {
                    String key = item.getKey();
                    String val = item.getValue();
                    if (needEncode) {
                        // URLEncoder uses form encoding, so a space becomes "+"; a null value
                        // throws here and the method returns null.
                        val = URLEncoder.encode(val, "utf-8");
                    }
                    if (lowerCase) {
                        sorted.put(key.toLowerCase(), val);
                    } else {
                        sorted.put(key, val);
                    }
                }
            }

            return sorted;
        } catch (Exception e) {
            LogUtils.e("formatUrlGetMap \u8bf7\u6c42\u53c2\u6570\u683c\u5f0f\u5316\u5f02\u5e38: " + e.toString());
            return null;
        }

    }


    /***
     * 按照字段名从小到大排列
     */
    public static String formatUrlMapGetLoginParameter(Map<String, String> parameters, boolean needEncode, boolean lowerCase) {
        try {

            List<Map.Entry<String, String>> params = new ArrayList<>(parameters.entrySet());

            Collections.sort(params, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    return (o1.getKey()).compareTo(o2.getKey());
                }
            });

            // Each kept pair is written as key=value followed by &. Unlike formatUrlGetMap, keys
            // that collide after lowercasing both stay in the string. For example, {b=2, a=x y}
            // with needEncode builds a=x+y&b=2& before trimming.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> item : params) {
                if (!TextUtils.isEmpty(item.getKey())) {
                    String key = item.getKey();
                    String val = item.getValue();
                    if (needEncode) {
                        val = URLEncoder.encode(val, "utf-8");
                    }
                    if (lowerCase) {
                        sb.append(key.toLowerCase()).append("=").append(val);
                    } else {
                        sb.append(key).append("=").append(val);
                    }
                    sb.append("&");
                }
            }

            String s = sb.toString();
            // Drops the trailing & left by the loop; an empty map, or one with only empty keys,
            // yields "" rather than null.
            if (!s.isEmpty()) {
                s = s.substring(0, s.length() - 1);
            }

            return s;
        } catch (Exception e) {
            LogUtils.e("formatUrlMapGetLoginParameter \u8bf7\u6c42\u53c2\u6570\u683c\u5f0f\u5316\u5f02\u5e38: " + e.toString());
            return null;
        }

    }


    /***
     * 按照字段名从小到大排列
     */
    public static String formatUrlMapGetParameter(Map<String, String> parameters, boolean needEncode, boolean lowerCase) {
        try {

            List<Map.Entry<String, String>> params = new ArrayList<>(parameters.entrySet());

            Collections.sort(params, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    return (o1.getKey()).compareTo(o2.getKey());
                }
            });

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> item : params) {
                // Same filter as TextUtils.isEmpty in formatUrlMapGetLoginParameter, so both
                // methods build identical strings for identical arguments.
                if (null == item.getKey() || item.getKey().equals("")) {
                    continue;
                }
                String key = item.getKey();
                String val = item.getValue();
                if (needEncode) {
                    val = URLEncoder.encode(val, "utf-8");
                }
                if (lowerCase) {
                    sb.append(key.toLowerCase()).append("=").append(val);
                } else {
                    sb.append(key).append("=").append(val);
                }
                sb.append("&");
            }

            String s = sb.toString();
            if (!s.isEmpty()) {
                s = s.substring(0, s.length() - 1);
            }

            return s;
        } catch (Exception e) {
            // Any exception, such as a null value with needEncode, is logged and turned into a
            // null return, so callers must check for null and not only for an empty string.
            LogUtils.e("formatUrlMapGetParameter \u8bf7\u6c42\u53c2\u6570\u683c\u5f0f\u5316\u5f02\u5e38: " + e.toString());
            return null;
        }

    }

}
