package com.dalnetia.janis.picking.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnetia.janis.picking.JanisPickingApp;

/**
 * Keeps strings in the app's preferences, one SharedPreferences file per store.
 */
public class PrefsManager {

    public enum STORES {
        USER
    }

    private final Context context;

    public PrefsManager() {
        this.context = JanisPickingApp.get().getApplicationContext();
    }

    public void setString(STORES store, String key, String value) {
        getPreferences(store).edit().putString(key, value).apply();
    }

    /**
     * Returns null when nothing is saved under the key.
     */
    public String getString(STORES store, String key) {
        return getPreferences(store).getString(key, null);
    }

    public void remove(STORES store, String key) {
        getPreferences(store).edit().remove(key).apply();
    }

    private SharedPreferences getPreferences(STORES store) {
        return context.getSharedPreferences(store.name(), Context.MODE_PRIVATE);
    }

}
