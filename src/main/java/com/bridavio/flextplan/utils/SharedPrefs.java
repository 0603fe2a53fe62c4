/*
 * Thin static wrappers over Android SharedPreferences that open the named preference file in
 * private mode, so pref picks the file and key picks the entry. Writes go through commit(), which
 * writes synchronously, and its result is ignored here. Lists are stored as JSON array text and
 * read back as strings.
 */
package com.bridavio.flextplan.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class SharedPrefs {

    public static void saveInt(Context context, String pref, String key, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        editor.commit();
    }

    /**
     * A null context returns without writing. saveInt, saveJsonArray, contains and getStringList
     * have no such check and throw NullPointerException on a null context.
     */
    public static void saveString(Context context, String pref, String key, String val) {
        if (context == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.commit();
    }
    
    /**
     * Stores the array's JSON text, so getStringList with the same pref and key reads it back.
     */
    public static void saveJsonArray(Context context, String pref, String key, JSONArray val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        editor.putString(key, val.toString());
        editor.commit();
    }

    public static void saveBoolean(Context context, String pref, String key, boolean val) {
        if (context == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    /**
     * A null context or an absent key gives false.
     */
    public static boolean getBoolean(Context context, String pref, String key) {
        if (context == null)
            return false;
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * A null context returns defaultVal without opening the file.
     */
    public static int getInt(Context context, String pref, String key, int defaultVal) {
        if (context == null)
            return defaultVal;
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultVal);
    }

    public static String getString(Context context, String pref, String key, String defaultVal) {
        if (context == null)
            return defaultVal;
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultVal);
    }

    public static boolean contains(Context context, String pref, String key) {
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    /**
     * defaultVal is parsed as JSON when the key is absent, so it must be array text such as "[]".
     * Each element becomes its toString, so ["a",1] gives "a" and "1". Text that is not a JSON
     * array is logged and yields an empty list.
     */
    public static ArrayList<String> getStringList(Context context, String pref, String key, String defaultVal) {
        ArrayList<String> strings = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(prefs.getString(key, defaultVal));
            for (int i = 0; i < array.length(); i++) {
                strings.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strings;
    }
}
