/*
 * Callbacks an update procedure reports through: choosing the mode, setting up and advancing
 * progress, checking the device, supported features, and finishing or ending.
 */
package com.talnevik.ota_library.OTA;

import android.bluetooth.BluetoothGattService;

public interface ProcedureListener {
    void onOTAModeChoosing();

    void onProgressInit(int progressValue);

    void onRemoteDeviceInformationChecked(int mode, int proceCurrentStatus, BluetoothGattService service);

    void onProgressUpdate(double progress, double max);

    void FeatureSupported(int feature);

    void onProcedureFinished(boolean isSuccess);

    void onProcedureEnd();
}
