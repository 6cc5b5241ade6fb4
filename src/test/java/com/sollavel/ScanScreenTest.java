/*
 * Robolectric tests of the scan screen, MainActivity with its device list: what a scan lists and
 * how Stop ends it, the MAC filter, the enable-Bluetooth dialog, menu settings stored in
 * MainActivity.sharedPref and in the engine's ota_main preferences, the hidden menu, log files,
 * the Bluetooth reset and the version dialog. Each test starts from a new AppDriver with one
 * advertising StandInDevice, and the menu is driven through onMenuItemSelected and onPreparePanel,
 * the calls the platform makes.
 */
package com.sollavel;

import static com.sollavel.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollavel.Dialog.DecryptionModeDialog;
import com.sollavel.Fragment.BleDevicesList;
import com.sollavel.standin.StandInDevice;
import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.Tools.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver(true, false);
    }

    /**
     * Goes through onMenuItemSelected with the options-panel feature, the same entry a real menu
     * tap uses, then gives posted work 100 ms of simulated time.
     */
    private void click(int itemId) {
        Menu menu = shadowOf(app.main).getOptionsMenu();
        app.main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        idle(100);
    }

    /**
     * The preferences file the engine writes, mode 0 being MODE_PRIVATE; the tests read speed_mode
     * and decryption_key from it.
     */
    private SharedPreferences engineSettings() {
        return app.application.getSharedPreferences("ota_main", 0);
    }

    @Test
    public void scanListsAdvertisingAndPairedDevicesAndStopEndsIt() throws Exception {
        // A bonded device is listed by a scan alongside the advertising one; it must come first,
        // and the counter must read 2 devices.
        BluetoothDevice paired = app.adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(paired).setName("Paired");
        shadowOf(app.adapter).setBondedDevices(Collections.singleton(paired));
        app.launch();
        app.scan();
        assertEquals("2 devices", app.mainText(R.id.device_number).getText().toString());
        assertEquals("Stop", app.mainText(R.id.scan).getText().toString());
        ListView list = app.list();
        assertEquals(paired, list.getAdapter().getItem(0));
        assertEquals(app.device.getDevice(), list.getAdapter().getItem(1));

        // A second press stops scanning: the button reads Scan again, the engine reports not
        // scanning and no LE scan callback remains registered.
        app.main.findViewById(R.id.scan).performClick();
        assertEquals("Scan", app.mainText(R.id.scan).getText().toString());
        assertFalse(BleDevicesList.ota_main.getScanningState());
        assertTrue(shadowOf(app.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void theFactoryDeviceOpensTheUpdateScreenByItself() throws Exception {
        app.device.stopAdvertising();
        // A device at this address must open the update screen after a scan without any row being
        // clicked; the started intent carries its address.
        new StandInDevice(app.adapter, "77:BB:CC:20:19:18", "Factory", true, false).startAdvertising();
        app.launch();
        app.scan();
        assertEquals("77:BB:CC:20:19:18", shadowOf(app.main).getNextStartedActivity().getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void macFilterListsOnlyTheTypedAddresses() throws Exception {
        new StandInDevice(app.adapter, "C0:FF:EE:00:00:02", "Other", true, false).startAdvertising();
        app.launch();
        click(R.id.mac_filtering);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(AppDriver.ADDRESS.toLowerCase());
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.scan();
        assertEquals("the list shows the row", 1, app.list().getCount());
        assertEquals(app.device.getDevice(), app.list().getAdapter().getItem(0));
    }

    @Test
    public void enableBluetoothDialogTurnsBluetoothOn() throws Exception {
        // Bluetooth off at launch must bring up the enable dialog exactly once, even across a
        // pause and resume.
        shadowOf(app.adapter).setEnabled(false);
        app.launch();
        OTA_Main first = BleDevicesList.ota_main;
        app.mainController.pause().resume();
        idle(100);
        assertEquals("resuming shows no second dialog", 1, AppDriver.shownMessages().size());
        assertEquals(app.main.getString(R.string.dialog_enable_bluetooth), AppDriver.dialogMessage());
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(300);
        idle(100);
        assertTrue(app.adapter.isEnabled());
        // Turning Bluetooth on must replace the engine in BleDevicesList.ota_main, and the old
        // engine must have unbound, leaving one bound service connection.
        assertNotSame(first, BleDevicesList.ota_main);
        assertEquals("the first engine let go of the service", 1, shadowOf(app.application).getBoundServiceConnections().size());
    }

    @Test
    public void cancellingEnableBluetoothClosesTheApp() throws Exception {
        shadowOf(app.adapter).setEnabled(false);
        app.launch();
        // Cancelling the enable dialog must finish the activity.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.main.isFinishing());
    }

    @Test
    public void speedModeIsShownStoredAndHandedToTheEngine() throws Exception {
        app.launch();
        // Choosing slow must change the menu icon and store 0 under speed_mode in both settings
        // files; choosing fast must store 1.
        click(R.id.slow_updating);
        Menu menu = shadowOf(app.main).getOptionsMenu();
        assertEquals(R.drawable.slow_icon_100, shadowOf(menu.findItem(R.id.speed_mode).getIcon()).getCreatedFromResId());
        // Each getInt default differs from the expected value, so a missing setting fails the
        // assertion instead of passing by default.
        assertEquals(0, MainActivity.sharedPref.getInt(app.main.getString(R.string.speed_mode), 1));
        assertEquals(0, engineSettings().getInt("speed_mode", 1));
        click(R.id.fast_updating);
        assertEquals(R.drawable.fast_icon_100, shadowOf(menu.findItem(R.id.speed_mode).getIcon()).getCreatedFromResId());
        assertEquals(1, engineSettings().getInt("speed_mode", 0));
    }

    @Test
    public void decryptionKeyIsAddedChosenAndHandedToTheEngine() throws Exception {
        app.launch();
        click(R.id.decryption_mode);
        DecryptionModeDialog dialog = (DecryptionModeDialog) app.main.getSupportFragmentManager().findFragmentByTag(DecryptionModeDialog.TAG);
        View view = dialog.getView();
        // Two presses add two blank rows; in a row, child 0 is the radio button and child 1 the
        // key text.
        view.findViewById(R.id.add_key_button).performClick();
        view.findViewById(R.id.add_key_button).performClick();
        ListView keys = view.findViewById(R.id.lv_key_list);
        ViewGroup row = (ViewGroup) keys.getAdapter().getView(1, null, keys);
        ((EditText) row.getChildAt(1)).setText("12 34");
        row.getChildAt(0).performClick();
        view.findViewById(R.id.decryption_dialog_ok).performClick();
        idle(100);
        assertTrue("a malformed key keeps the dialog", dialog.isAdded());
        assertNull(engineSettings().getString("decryption_key", null));

        ((EditText) row.getChildAt(1)).setText("00 11 22 33 44 55 66 77 88 99 aa bb cc dd ee ff");
        view.findViewById(R.id.decryption_dialog_ok).performClick();
        idle(100);
        assertFalse(dialog.isAdded());
        assertEquals("00112233445566778899aabbccddeeff", engineSettings().getString("decryption_key", null));

        click(R.id.decryption_mode);
        dialog = (DecryptionModeDialog) app.main.getSupportFragmentManager().findFragmentByTag(DecryptionModeDialog.TAG);
        keys = dialog.getView().findViewById(R.id.lv_key_list);
        row = (ViewGroup) keys.getAdapter().getView(0, null, keys);
        assertEquals("00 11 22 33 44 55 66 77 88 99 aa bb cc dd ee ff", ((TextView) row.getChildAt(1)).getText().toString());
        assertTrue("the blank row is dropped and the key stays chosen", ((RadioButton) row.getChildAt(0)).isChecked());
        // Clicking the checked radio button unchecks it.
        row.getChildAt(0).performClick();
        dialog.getView().findViewById(R.id.decryption_dialog_ok).performClick();
        idle(100);
        assertNull("no choice deletes the key", engineSettings().getString("decryption_key", null));
    }

    @Test
    public void hiddenMenuRevealsFlowSelectionAndAutoConnect() throws Exception {
        app.launch();
        Menu menu = shadowOf(app.main).getOptionsMenu();
        assertFalse(menu.findItem(R.id.enable_flow_selection).isVisible());
        // Each onPreparePanel call counts as one opening of the menu; three quick ones must reveal
        // the hidden flow-selection and auto-connect items.
        for (int i = 0; i < 3; i++) app.main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.enable_flow_selection).isVisible());
        assertTrue(menu.findItem(R.id.enable_auto_connect).isVisible());
        // Enabling must set the engine's flow selection and store 1 under auto_connection_mode;
        // the disable items undo both, with getInt defaults again opposite the expected values.
        click(R.id.enable_flow_selection);
        click(R.id.enable_auto_connect);
        assertTrue(BleDevicesList.ota_main.getEnableFlowSelection());
        assertTrue(menu.findItem(R.id.disable_flow_selection).isVisible());
        assertEquals(1, MainActivity.sharedPref.getInt(app.main.getString(R.string.auto_connection_mode), 0));
        click(R.id.disable_flow_selection);
        click(R.id.disable_auto_connect);
        assertFalse(BleDevicesList.ota_main.getEnableFlowSelection());
        assertEquals(0, MainActivity.sharedPref.getInt(app.main.getString(R.string.auto_connection_mode), 1));
    }

    @Test
    public void hiddenMenuStaysHiddenWhenOpenedTooSlowly() throws Exception {
        app.launch();
        Menu menu = shadowOf(app.main).getOptionsMenu();
        // Six simulated seconds between openings are too slow for the challenge, so the items must
        // stay hidden.
        for (int i = 0; i < 3; i++) {
            idle(6000);
            app.main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        }
        assertFalse(menu.findItem(R.id.enable_flow_selection).isVisible());
    }

    @Test
    public void stopRecordingEndsTheLogFile() throws Exception {
        app.launch();
        // Recording is on right after launch; stopping it must switch the log mode off and close
        // the log.
        assertTrue(Log.getCurrentMode());
        click(R.id.stop_recording);
        assertFalse(Log.getCurrentMode());
        assertTrue(BleDevicesList.logClosed);
    }

    @Test
    public void startingWithTenLogFilesDeletesTheOldest() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "OTALog");
        folder.mkdirs();
        // Ten log files named by day 10 to 19; after launch the earliest is gone yet ten remain,
        // so launch both removed it and added a file.
        for (int day = 10; day < 20; day++) {
            new File(folder, "TalnevikLog_2020-01-" + day + "_120000.log").createNewFile();
        }
        app.launch();
        assertFalse(new File(folder, "TalnevikLog_2020-01-10_120000.log").exists());
        assertTrue(new File(folder, "TalnevikLog_2020-01-11_120000.log").exists());
        assertEquals(10, folder.list().length);
    }

    @Test
    public void resetBluetoothTurnsItOffAndOnAgain() throws Exception {
        app.launch();
        click(R.id.reset_bluetooth);
        // The toast promises three seconds; 3.1 simulated seconds plus a short real-time wait must
        // find the adapter on again and the success dialog shown.
        assertEquals("Bluetooth Resetting, please wait for 3 seconds.", ShadowToast.getTextOfLatestToast());
        idle(3100);
        Thread.sleep(100);
        idle(100);
        assertTrue(app.adapter.isEnabled());
        assertEquals(app.main.getString(R.string.dialog_reset_bluetooth_successfully), AppDriver.dialogMessage());
    }

    @Test
    public void versionDialogShowsTheVersion() throws Exception {
        app.launch();
        // The settings item must show the version dialog.
        click(R.id.action_settings);
        assertEquals(app.main.getString(R.string.dialog_version), AppDriver.dialogMessage());
    }
}
