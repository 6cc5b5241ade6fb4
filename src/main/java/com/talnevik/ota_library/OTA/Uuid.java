/*
 * Holds one service UUID and two characteristic UUIDs, one for answers by indication and one for
 * writing code and requests, each with a plain getter and setter; UuidManager saves and restores
 * them.
 */
package com.talnevik.ota_library.OTA;

import java.util.UUID;

/**
 * The UUIDs of the three-byte mode; a new Uuid holds the defaults.
 */
public class Uuid {
    /**
     * The defaults are 16-bit short UUIDs written out on the Bluetooth base UUID; a setter
     * replaces a value without any check.
     */
    private UUID UUID_UPDATE_CODE_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private UUID UUID_RESP_INDICATION_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private UUID UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    public UUID getUUID_UPDATE_CODE_SERVICE() {
        return UUID_UPDATE_CODE_SERVICE;
    }

    public void setUUID_UPDATE_CODE_SERVICE(UUID uuid) {
        UUID_UPDATE_CODE_SERVICE = uuid;
    }

    public UUID getUUID_RESP_INDICATION_CHARACTERISTIC() {
        return UUID_RESP_INDICATION_CHARACTERISTIC;
    }

    public void setUUID_RESP_INDICATION_CHARACTERISTIC(UUID uuid) {
        UUID_RESP_INDICATION_CHARACTERISTIC = uuid;
    }

    public UUID getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC() {
        return UUID_WRITE_CODE_REQUEST_CHARACTERISTIC;
    }

    public void setUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(UUID uuid) {
        UUID_WRITE_CODE_REQUEST_CHARACTERISTIC = uuid;
    }
}
