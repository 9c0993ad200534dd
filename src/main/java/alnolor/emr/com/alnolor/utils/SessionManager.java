/*
 * Stores the signed-in flag as a boolean in a private preferences file named by PREF_NAME,
 * separate from the default preferences. commit writes it synchronously, before setLoggedIn
 * returns.
 */
package alnolor.emr.com.alnolor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in flag in its own SharedPreferences file.
 */
public class SessionManager {

    private static final String PREF_NAME = "AlnoLorSession";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).commit();
    }
}
