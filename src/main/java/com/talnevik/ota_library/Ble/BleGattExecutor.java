/*
 * Subclasses the system GATT callback and forwards each event it receives, with its arguments
 * unchanged, to the one BleExecutorListener given at construction. It keeps no state and makes no
 * decision, so any handling of status codes or connection states lives in the listener.
 * BleUtils.createExecutor builds it, and the instance is what the GATT connection calls back into.
 */
package com.talnevik.ota_library.Ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The callback handed to connectGatt: passes each GATT event on to its BleExecutorListener.
 */
public class BleGattExecutor extends BluetoothGattCallback {
    /**
     * Fixed at construction; every forwarded event goes to this one object.
     */
    private final BleExecutorListener listener;

    public BleGattExecutor(BleExecutorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // status is the result of the operation and newState the new connection state, both passed
        // on as received.
        listener.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        listener.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        listener.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        listener.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        listener.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        listener.onMtuChanged(gatt, mtu, status);
    }

    /**
     * A hidden callback of the framework, reached on the versions that report it.
     */
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        // Keeps the framework's parameter order: interval, latency, timeout, then status.
        listener.onConnectionUpdated(gatt, interval, latency, timeout, status);
    }
}
