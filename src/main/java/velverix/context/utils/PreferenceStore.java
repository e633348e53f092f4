package velverix.context.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value settings, kept in one SharedPreferences file.
 */
public class PreferenceStore {

    private static final String PREFS_NAME = "velverix_sdk_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static long getLong(String key, Context context) {
        return prefs(context).getLong(key, 0);
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).commit();
    }

    // a missing value reads as ""
    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }
}
