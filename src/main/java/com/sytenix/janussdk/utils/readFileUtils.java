/*
 * Reads a whole asset file into a UTF-8 string, copying it through a byte buffer in 4 KB chunks.
 */
package com.sytenix.janussdk.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 读取 assets 中的 JSON 文件
 */
public class readFileUtils {
    public static String getJson(String fileName, Context context) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding after the full read keeps multi-byte characters intact even when they were
            // split across chunks.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            LogUtils.e("getJson: " + e);
            // On any read error, the error is logged and an empty string returned, so callers
            // cannot tell a missing file from an empty one.
            return "";
        }
    }
}
