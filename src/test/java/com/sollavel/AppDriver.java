/*
 * Builds a Robolectric session of the app: the constructor clears shared connection state, grants
 * the Bluetooth permissions, turns the adapter on and sets a StandInDevice advertising. A test
 * then calls launch, scan and pick, or openUpdate for all three, to reach the update screen, and
 * choose or startWith to feed a file and press Start. Every wait is idle, which advances the
 * paused main-looper clock, not real time, and the static dialog helpers read Robolectric's record
 * of shown dialogs.
 */
package com.sollavel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavel.Fragment.BleDevicesList;
import com.sollavel.Fragment.Update;
import com.sollavel.standin.StandInDevice;
import com.talnevik.ota_library.Ble.BleManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Drives the app as a person does: the scan screen, the update screen and the stand-in device.
 */
public class AppDriver {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public final Application application = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter;
    public StandInDevice device;
    public MainActivity main;
    public ActivityController<MainActivity> mainController;
    public UpdateActivity update;
    public ActivityController<UpdateActivity> updateController;

    public AppDriver(boolean ota, boolean threeByte) {
        // BleManager keeps these states in static fields, so a previous test's connection would
        // otherwise carry over into this one.
        BleManager.connectionState = BleManager.STATE_DISCONNECTED;
        BleManager.gattState = BleManager.STATE_IDLE;
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // ota and threeByte go straight to the device; EngineRulesTest passes true, false
        // everywhere except its three-byte test, which passes false, true.
        device = new StandInDevice(adapter, ADDRESS, "OTADevice", ota, threeByte);
        device.startAdvertising();
    }

    /**
     * Runs the tasks posted to the main looper within millis of simulated time; delayed work past
     * that window stays queued.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public MainActivity launch() throws InterruptedException {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Lets the start-up work posted to the main looper run before the real-time sleep below.
        idle(300);
        // The list drops results that come within 200 ms (wall clock) of its creation.
        Thread.sleep(250);
        return main;
    }

    public void scan() {
        main.findViewById(R.id.scan).performClick();
        idle(1000);
    }

    public ListView list() {
        return main.findViewById(android.R.id.list);
    }

    public TextView mainText(int id) {
        return main.findViewById(id);
    }

    /** Scans, chooses the stand-in and opens the update screen; waits until it is ready. */
    public UpdateActivity openUpdate() throws InterruptedException {
        if (main == null) launch();
        scan();
        return pick(device);
    }

    /** Chooses this listed device and opens its update screen; waits until it is ready. */
    public UpdateActivity pick(StandInDevice target) {
        ListView list = list();
        // Walks the adapter until an entry equals the target device; the target must be listed, or
        // the loop runs past the end.
        int position = 0;
        while (!target.getDevice().equals(list.getAdapter().getItem(position))) position++;
        list.performItemClick(null, position, 0);
        // Robolectric only records the intent the click starts, so the driver pauses the scan
        // screen and builds UpdateActivity from that intent itself.
        mainController.pause();
        Intent intent = shadowOf(main).getNextStartedActivity();
        updateController = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        update = updateController.get();
        idle(4000);
        return update;
    }

    /** Leaves the update screen with Back, back to the scan screen. */
    public void back() {
        update.onBackPressed();
        // The lifecycle is driven by hand here: the update screen is destroyed and the scan screen
        // resumed.
        updateController.pause().stop().destroy();
        mainController.resume();
        idle(1000);
    }

    public Update updateFragment() {
        return (Update) update.getSupportFragmentManager().findFragmentById(R.id.update_container);
    }

    public Button button(int id) {
        return update.findViewById(id);
    }

    public String text(int id) {
        return ((TextView) update.findViewById(id)).getText().toString();
    }

    public static boolean select(android.support.v4.app.Fragment fragment, int itemId) {
        MenuItem item = new RoboMenuItem(itemId);
        return fragment.onOptionsItemSelected(item);
    }

    /** The message of the latest alert dialog on screen. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /** The messages of every alert dialog shown so far, oldest first. */
    public static java.util.List<String> shownMessages() {
        java.util.List<String> messages = new java.util.ArrayList<String>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        return messages;
    }

    /**
     * Clicks a button, such as DialogInterface.BUTTON_POSITIVE, of the latest alert dialog and
     * gives its handlers 100 ms of simulated time.
     */
    public static void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }

    /**
     * Clears Robolectric's static record of dialogs so the latest-dialog and shown-dialog queries
     * cover only the coming test.
     */
    public static void resetDialogs() {
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
    }

    /** A file with the OTA header (customer, product, firmware version, code length) and code. */
    public File otaFile(String name, byte[] customer, byte[] product, byte[] firmware, byte[] code) throws Exception {
        // Layout: bytes 0-3 customer, 4-7 product, 8-11 firmware, 12-13 code length low byte
        // first, 14-15 zero, then the code; 64 bytes of code give 0x40 at 12, 0 at 13 and an
        // 80-byte file. Each version array needs at least 4 bytes, and a length above 65535 loses
        // its high bits.
        byte[] content = new byte[16 + code.length];
        System.arraycopy(customer, 0, content, 0, 4);
        System.arraycopy(product, 0, content, 4, 4);
        System.arraycopy(firmware, 0, content, 8, 4);
        content[12] = (byte) code.length;
        content[13] = (byte) (code.length >> 8);
        System.arraycopy(code, 0, content, 16, code.length);
        return write(name, content);
    }

    /** Code of the given length whose first word is the new firmware version. */
    public static byte[] code(int length, byte[] firmware) {
        // Byte i is i*7+1 cut to a byte before the first four are overwritten; for length 64 and
        // version {0,0,0,5} the code starts 0,0,0,5,29 and byte 40 is 25 (281 mod 256).
        byte[] code = new byte[length];
        for (int i = 0; i < length; i++) code[i] = (byte) (i * 7 + 1);
        System.arraycopy(firmware, 0, code, 0, 4);
        return code;
    }

    /** Picks the file on the first file button and presses Start. */
    public void startWith(File file) {
        choose(R.id.choosefile, file);
        button(R.id.startupdate).performClick();
        idle(5000);
    }

    /** A file the device accepts, whose code carries the given firmware version. */
    public File goodFile(String name, int firmware) throws Exception {
        // Only the last version byte is set, so firmware is cut to one byte; the device's own
        // customer and product versions make the header match.
        byte[] version = {0, 0, 0, (byte) firmware};
        return otaFile(name, device.customerVersion, device.productVersion, version, code(64, version));
    }

    public File write(String name, byte[] content) throws Exception {
        File file = new File(application.getExternalFilesDir(null), name);
        FileOutputStream output = new FileOutputStream(file);
        output.write(content);
        output.close();
        return file;
    }

    /** Picks the file through the chooser the button opens, as a person does. */
    public void choose(int buttonId, File file) {
        button(buttonId).performClick();
        // The click is recorded as a start for result; this request intent is reused to build the
        // chooser and to deliver its answer.
        Intent request = shadowOf(update).getNextStartedActivityForResult().intent;
        updateController.pause();
        // Opens the chooser in the file's own folder so the file appears in its list.
        request.putExtra("EXTRA_INITIAL_PATH", file.getParent());
        Class<? extends Activity> type = request.getComponent().getClassName().endsWith("2")
                ? com.sollavel.FileChooser.FileChooser2.class : com.sollavel.FileChooser.FileChooser.class;
        Activity chooser = Robolectric.buildActivity(type, request).setup().get();
        ListView entries = ((android.app.ListActivity) chooser).getListView();
        // Clicks the first entry whose text equals the file name; with no match nothing is
        // clicked.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (file.getName().equals(entries.getAdapter().getItem(i))) {
                shadowOf(entries).performItemClick(i);
                break;
            }
        }
        // Hands the chooser's result code and intent to the update screen as its activity result,
        // then resumes it.
        shadowOf(update).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        updateController.resume();
        idle(100);
    }
}
