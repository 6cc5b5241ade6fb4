/*
 * Stores the three UUIDs of a Uuid as strings in a private preferences file and rebuilds a Uuid
 * from them; get starts from the defaults and overwrites them only when a saved service UUID
 * exists.
 */
package com.talnevik.ota_library.OTA;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the three-byte mode's UUIDs in the app's preferences.
 */
public class UuidManager {
    private static final String PREFS = "ota_uuid";
    private static final String SERVICE = "UUID_UPDATE_CODE_SERVICE";
    private static final String RESP = "UUID_RESP_INDICATION_CHARACTERISTIC";
    private static final String WRITE = "UUID_WRITE_CODE_REQUEST_CHARACTERISTIC";
    private final SharedPreferences prefs;

    public UuidManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The saved UUIDs, else the defaults of a new Uuid.
     */
    public Uuid get() {
        Uuid uuid = new Uuid();
        // save always writes the three keys together, so a present service string is taken to mean
        // the other two are present as well; with nothing saved all three defaults stay.
        String service = prefs.getString(SERVICE, null);
        if (service != null) {
            uuid.setUUID_UPDATE_CODE_SERVICE(UUID.fromString(service));
            uuid.setUUID_RESP_INDICATION_CHARACTERISTIC(UUID.fromString(prefs.getString(RESP, null)));
            uuid.setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID.fromString(prefs.getString(WRITE, null)));
        }
        return uuid;
    }

    /**
     * Every getter of the given Uuid must return non-null, since toString is called on each;
     * commit writes synchronously.
     */
    public void save(Uuid uuid) {
        prefs.edit()
                .putString(SERVICE, uuid.getUUID_UPDATE_CODE_SERVICE().toString())
                .putString(RESP, uuid.getUUID_RESP_INDICATION_CHARACTERISTIC().toString())
                .putString(WRITE, uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC().toString())
                .commit();
    }
}
