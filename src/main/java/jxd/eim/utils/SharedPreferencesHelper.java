/*
 * Wraps one SharedPreferences file with string and boolean getters and setters; every write uses
 * apply, so reads see it at once while the disk write happens later.
 */
package jxd.eim.utils;

import android.content.SharedPreferences;

/**
 * Thin wrapper over one SharedPreferences file; absent strings read as "".
 */
public class SharedPreferencesHelper {
    private final SharedPreferences preferences;

    public SharedPreferencesHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getStringValue(String key) {
        // A missing key reads as an empty string, so a stored "" and an absent key cannot be told
        // apart.
        return preferences.getString(key, "");
    }

    public void putStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBooleanValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clearDate() {
        preferences.edit().clear().apply();
    }
}
