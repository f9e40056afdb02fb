/*
 * Keeps the signed-in session (the verify reply) in the app's private preferences, so a new
 * MainActivity finds it again.
 */
package com.zennezo.dusunpos;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class AccountSession {
    private final SharedPreferences preferences;

    AccountSession(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** The saved session, or null when none is saved or it cannot be read. */
    JSONObject restore() {
        String saved = preferences.getString("session", null);
        try { return saved == null ? null : new JSONObject(saved); } catch (Exception e) { return null; }
    }

    void save(JSONObject session) {
        preferences.edit().putString("session", session.toString()).commit();
    }

    void clear() {
        preferences.edit().remove("session").commit();
    }
}
