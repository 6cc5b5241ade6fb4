/*
 * Maps an integer GATT status to a readable name through one switch; codes it does not list come
 * back as the number in a generic phrase.
 */
package com.talnevik.ota_library.Ble;

/**
 * Names of the GATT status codes, for the logs.
 */
public class BleGattStatusCode {

    public static String getStatusDescription(int status) {
        switch (status) {
            case 0x00: return "GATT_SUCCESS";
            case 0x01: return "GATT_INVALID_HANDLE";
            case 0x02: return "GATT_READ_NOT_PERMITTED";
            case 0x03: return "GATT_WRITE_NOT_PERMITTED";
            case 0x04: return "GATT_INVALID_PDU";
            case 0x05: return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 0x06: return "GATT_REQUEST_NOT_SUPPORTED";
            case 0x07: return "GATT_INVALID_OFFSET";
            case 0x08: return "GATT_INSUFFICIENT_AUTHORIZATION";
            case 0x0D: return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 0x0F: return "GATT_INSUFFICIENT_ENCRYPTION";
            case 0x85: return "GATT_ERROR";
            case 0x101: return "GATT_FAILURE";
            // Unlisted codes land here, so 19 gives GATT status 19 and logging never fails on an
            // unknown value.
            default: return "GATT status " + status;
        }
    }
}
