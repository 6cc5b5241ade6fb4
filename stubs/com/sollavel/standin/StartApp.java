/*
 * Starts the app as a person would, with Robolectric as the Android host: Bluetooth on, the
 * stand-in device advertising, MainActivity on screen. It presses Scan, lets the scan run and
 * prints what the screen shows. Run it with the README's start command.
 */
package com.sollavel.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavel.MainActivity;
import com.sollavel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) application.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInDevice device = new StandInDevice(adapter, "C0:FF:EE:00:00:01", "OTADevice", true, false);
        device.startAdvertising();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The list drops results that come within 200 ms (wall clock) of its creation.
        Thread.sleep(250);
        activity.findViewById(R.id.scan).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("==== What the scan screen shows ====");
        System.out.println("Title:   " + activity.getTitle());
        System.out.println("Button:  " + ((TextView) activity.findViewById(R.id.scan)).getText());
        System.out.println("Count:   " + ((TextView) activity.findViewById(R.id.device_number)).getText());
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("Device:  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        System.out.println("====================================");
    }
}
