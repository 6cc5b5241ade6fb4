/*
 * Receives connection, disconnection, service discovery and incoming notification data events;
 * BleManager calls it and BleService relays it.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGatt;

public interface BleServiceListener {
    void onConnected();

    void onDisconnected(int errorCode);

    void onServiceDiscovered(BluetoothGatt gatt, int status);

    void onDataAvailable(String serviceUUid, String characteristicUUid, String data, byte[] values);
}
