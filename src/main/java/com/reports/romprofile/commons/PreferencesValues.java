/*
 * Wraps one private preference file. Each getInstance call builds a new wrapper, but all of them
 * share the same file, so a value written through one is read by any other. Writes use apply,
 * which updates memory at once and saves to disk in the background.
 */
package com.reports.romprofile.commons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the app's shared preferences.
 */
public class PreferencesValues {

    private static final String PREFS_NAME = "romprofile";
    private final SharedPreferences preferences;

    private PreferencesValues(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PreferencesValues getInstance(Context context) {
        return new PreferencesValues(context);
    }

    public void stringEkle(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * A missing string reads as "", and a missing int or long reads as 0. Booleans take the
     * caller's default.
     */
    public String stringCek(String key) {
        return preferences.getString(key, "");
    }

    public void booleanEkle(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean booleanCek(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void integerEkle(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int integerCek(String key) {
        return preferences.getInt(key, 0);
    }

    public void longEkle(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long longCek(String key) {
        return preferences.getLong(key, 0);
    }

    /**
     * This removes every key, including the stored session cookies and user id.
     */
    public void herseyiTemizle() {
        preferences.edit().clear().apply();
    }
}
