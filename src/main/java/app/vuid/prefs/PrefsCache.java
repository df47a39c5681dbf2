/*
 * Keeps one cached wrapper for the private vuid_prefs SharedPreferences file, opened through the
 * VUID application; its reads return the caller's default whenever the file could not be opened.
 */
package app.vuid.prefs;

import app.util.Logger;

import android.content.Context;
import android.content.SharedPreferences;

import com.cloud.tmc.vuid.VUID;

import java.util.HashMap;
import java.util.Map;

public class PrefsCache {
    private static final String NAME = "vuid_prefs";
    public static final Map<String, PrefsCache> instances = new HashMap<>();
    public SharedPreferences prefs;

    public static PrefsCache getInstance() {
        PrefsCache cache = instances.get(NAME);
        // One opened before VUID was built has no preferences: open it again.
        if (cache == null || cache.prefs == null) {
            cache = new PrefsCache(NAME, Context.MODE_PRIVATE);
            instances.put(NAME, cache);
        }
        return cache;
    }

    public PrefsCache(String name, int mode) {
        try {
            // A failure here is logged and leaves prefs null, so getInstance builds a fresh
            // wrapper on its next call.
            this.prefs = VUID.Companion.getApplication().getSharedPreferences(name, mode);
        } catch (Exception e) {
            Logger.INSTANCE.logException(e);
        }
    }

    public String getString(String key, String def) {
        // For example, getString("id", "x") yields "x" both when prefs is null and when the key is
        // absent.
        return prefs == null ? def : prefs.getString(key, def);
    }

    public long getLong(String key, long def) {
        return prefs == null ? def : prefs.getLong(key, def);
    }
}
