/*
 * Static helpers: one wraps a listener in a new BleGattExecutor, the other fetches the adapter
 * from the system Bluetooth service.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BleUtils {

    public static BleGattExecutor createExecutor(BleExecutorListener listener) {
        return new BleGattExecutor(listener);
    }

    /**
     * The system's adapter, or null on a device without Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null manager gives null rather than an exception.
        return manager == null ? null : manager.getAdapter();
    }
}
