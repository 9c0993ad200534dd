package alnolor.emr.com.alnolor.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes strings in the default SharedPreferences (the store MainActivity's logout clears).
 */
public class PreferenceHelper {

    public static String getDefaultString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void putDefaultString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
