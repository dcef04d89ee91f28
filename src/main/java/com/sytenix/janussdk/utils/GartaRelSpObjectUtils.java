/*
 * Stores objects as Gson JSON strings in the private GartaRelSp preferences file and reads them
 * back into a given class.
 */
package com.sytenix.janussdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * 以 JSON 形式把对象存入 SharedPreferences
 */
public class GartaRelSpObjectUtils {
    private static final Gson GSON = new Gson();
    private final SharedPreferences sp;

    public GartaRelSpObjectUtils(Context context) {
        sp = context.getSharedPreferences("GartaRelSp", Context.MODE_PRIVATE);
    }

    /** null when nothing was stored under key */
    public <T> T getObject(String key, Class<T> clazz) {
        String json = sp.getString(key, null);
        // Gson maps by field name, so renaming a stored class's fields drops those values on the
        // next read.
        return json == null ? null : GSON.fromJson(json, clazz);
    }

    public boolean setObject(String key, Object object) {
        // commit writes synchronously and returns whether the write succeeded.
        return sp.edit().putString(key, GSON.toJson(object)).commit();
    }
}
