package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The answer to one characteristic request of BleManager.
 */
public interface CCallBack {
    void callBack(BluetoothGattCharacteristic characteristic, int status);
}
