package app.vuid.prefs;

import app.util.Logger;

import android.content.SharedPreferences;

import com.cloud.tmc.vuid.VUID;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances can be shared through the static map, which has no synchronization.
 */
public class PrefsCache {
    public static final Map<String, PrefsCache> instances = new HashMap<>();
    public SharedPreferences prefs;

    /**
     * If the application or preferences lookup throws, the error is logged and prefs stays null.
     */
    public PrefsCache(String str, int i) {
        try {
            this.prefs = VUID.Companion.getApplication().getSharedPreferences(str, i);
        } catch (Exception e) {
            Logger.INSTANCE.logException(e);
        }
    }
}
