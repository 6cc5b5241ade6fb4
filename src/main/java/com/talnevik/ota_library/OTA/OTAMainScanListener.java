/*
 * Receives each scan result with its raw scan record and a resolved name.
 */
package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothDevice;

public interface OTAMainScanListener {
    void onLeScanListener(BluetoothDevice device, int rssi, byte[] scanRecord, String deviceName);
}
