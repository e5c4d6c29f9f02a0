package com.dalnetia.janis.picking.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Gives this device a stable id for the Janis-Device-Id header: the Android id, or a random UUID
 * when the system has none. The first id given is saved and returned from then on.
 */
public class DeviceIdFactory {

    private static final String PREFERENCE_FILE_KEY = "DEVICE_ID";
    private static final String DEVICE_ID_KEY = "device_id";

    private final Context context;

    public DeviceIdFactory(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (Utils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }
            preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        return deviceId;
    }
}
