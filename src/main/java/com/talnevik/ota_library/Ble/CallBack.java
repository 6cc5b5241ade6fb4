package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * The answer to one descriptor request of BleManager.
 */
public interface CallBack {
    void callBack(BluetoothGattDescriptor descriptor, int status);
}
