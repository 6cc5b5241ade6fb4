/*
 * On first creation adds the Update fragment to its container, passing BleDevicesList.ota_main and
 * the device name and address from the starting intent; after recreation the fragment manager
 * restores the fragment instead.
 */
package com.sollavel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sollavel.Fragment.BleDevicesList;
import com.sollavel.Fragment.Update;

/**
 * Holds the update screen for the device chosen on the scan screen.
 */
public class UpdateActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.update_container, Update.newInstance(BleDevicesList.ota_main,
                            getIntent().getStringExtra(Update.EXTRAS_DEVICE_NAME),
                            getIntent().getStringExtra(Update.EXTRAS_DEVICE_ADDRESS)))
                    .commit();
        }
    }
}
