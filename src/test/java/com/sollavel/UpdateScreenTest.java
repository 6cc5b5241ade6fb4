/*
 * Exercises the update screen under Robolectric, one scenario per test, driving the app through
 * AppDriver and playing the remote side with its device object. Each test starts with open(),
 * which builds a fresh AppDriver for a chosen pair of update services and launches the app. Most
 * tests then adjust the device's public fields before openUpdate connects, act through views,
 * menus and dialogs, and call idle so posted answers run before the checks. The scenarios cover
 * device switching and connection timeout, flow choice and the two-file flow, file checks, error
 * results, device-sent alerts, a changed address after restart and cyclic mode.
 */
package com.sollavel;

import static com.sollavel.AppDriver.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.sollavel.Dialog.FlowSelectionDialog;
import com.sollavel.Fragment.BleDevicesList;
import com.sollavel.Fragment.Update;
import com.sollavel.standin.StandInDevice;
import com.talnevik.ota_library.OTA.FlowControlCommands;
import com.talnevik.ota_library.OTA.UuidManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    /**
     * Rebuilt by open() at the start of every test, so no screen or device object is shared
     * between tests.
     */
    private AppDriver app;

    @Before
    public void setUp() {
        // dialogMessage, shownMessages and pressDialogButton are reached through static calls, so
        // their record is cleared here to keep a dialog from an earlier test out of this test's
        // checks.
        AppDriver.resetDialogs();
    }

    /**
     * ota and threeByte choose which update services the device offers; each test changes the
     * device's fields only after this call.
     */
    private void open(boolean ota, boolean threeByte) throws Exception {
        app = new AppDriver(ota, threeByte);
        app.launch();
    }

    private String string(int id) {
        return app.update.getString(id);
    }

    /**
     * The flow-selection dialog is looked up by its tag, so it must already be showing. idle(4000)
     * lets the exchange the button starts, a device restart included, run before the caller checks
     * the screen.
     */
    private void chooseFlow(int buttonId) {
        FlowSelectionDialog dialog = (FlowSelectionDialog) app.update.getSupportFragmentManager().findFragmentByTag(FlowSelectionDialog.TAG);
        dialog.getView().findViewById(buttonId).performClick();
        idle(4000);
    }

    @Test
    public void choosingADeviceConnectsAndShowsItsServices() throws Exception {
        open(true, false);
        // The two extra devices differ in services: ThreeByte offers only the three-byte service
        // and Gone only the OTA service. Gone is later made unreachable.
        StandInDevice threeByte = new StandInDevice(app.adapter, "C0:FF:EE:00:00:02", "ThreeByte", false, true);
        StandInDevice gone = new StandInDevice(app.adapter, "C0:FF:EE:00:00:03", "Gone", true, false);
        threeByte.startAdvertising();
        gone.startAdvertising();
        app.openUpdate();
        assertEquals("OTADevice", app.text(R.id.connected_device_name));
        assertEquals(AppDriver.ADDRESS, app.text(R.id.connected_device_mac_address));
        // The ids shown are the 16-bit short forms of the OTA service and of its command and data
        // characteristics.
        assertEquals("OTA Service ID:feba", app.text(R.id.serviceid));
        assertEquals("OTA_CMD ID:fa11", app.text(R.id.respcharid));
        assertEquals("OTA_DATA ID:fa10", app.text(R.id.writecodeid));
        assertEquals(View.VISIBLE, app.update.findViewById(R.id.mainview).getVisibility());
        assertTrue(app.button(R.id.choosefile).isEnabled());
        // A file is chosen here only so that the next device's screen can show it does not inherit
        // it.
        app.choose(R.id.choosefile, app.goodFile("a.bin", 5));
        app.back();

        app.scan();
        // A device offering only the three-byte service must switch the library to flow type 3.
        app.pick(threeByte);
        assertEquals("ThreeByte", app.text(R.id.connected_device_name));
        assertEquals(3, BleDevicesList.ota_main.getFlowType());
        // Start is clicked with no file chosen on this screen, so the device must receive nothing.
        app.button(R.id.startupdate).performClick();
        idle(2000);
        assertEquals("the previous screen's file is not sent", 0, threeByte.received().length);
        app.back();

        app.scan();
        // Gone stops advertising before it is picked, so the connection never completes and the
        // long idle runs past the connection timeout.
        gone.stopAdvertising();
        app.pick(gone);
        idle(20000);
        Thread.sleep(100);
        idle(100);
        assertEquals(string(R.string.connection_timeout), AppDriver.dialogMessage());
    }

    @Test
    public void flowTwoSendsLibThenAppAcrossRestarts() throws Exception {
        open(true, false);
        // Set before openUpdate, so they are in place for the whole exchange, flow selection
        // included.
        app.device.features = 0x03;
        app.device.twoBins = true;
        BleDevicesList.ota_main.enableFlowSelection(true);
        app.openUpdate();
        chooseFlow(R.id.flow_2_select_button);
        assertEquals("Ready for update", app.text(R.id.status_bar));
        File lib = app.goodFile("Lib.bin", 0x21);
        File application = app.goodFile("App.bin", 0x22);
        // Lib.bin goes to the second chooser and App.bin to the first. The firmware check expects
        // App.bin's 0x22 rather than Lib.bin's 0x21, so the app file must be the one finished
        // last.
        app.choose(R.id.choosefile2, lib);
        app.choose(R.id.choosefile, application);
        assertEquals("File Name:" + lib.getAbsolutePath(), app.text(R.id.choosefile2));
        app.button(R.id.startupdate).performClick();
        idle(10000);
        assertArrayEquals(new byte[]{0, 0, 0, 0x22}, app.device.firmwareVersion);
        assertEquals(3, app.device.restarts);
        assertTrue(AppDriver.shownMessages().contains(string(R.string.update_successfully)));
    }

    @Test
    public void deviceStillWaitingForAppBinIsAskedForReOta() throws Exception {
        open(true, false);
        app.device.features = 0x03;
        app.device.twoBins = true;
        // libReceived plays a device that holds Lib.bin and still waits for App.bin. Choosing flow
        // 2 must clear it, as the next check reads.
        app.device.libReceived = true;
        BleDevicesList.ota_main.enableFlowSelection(true);
        app.openUpdate();
        chooseFlow(R.id.flow_2_select_button);
        assertFalse(app.device.libReceived);
        assertEquals("Ready for update", app.text(R.id.status_bar));

        // Second round: the same waiting state, but with re-OTA refused. newProcedure and a device
        // restart give a fresh connection, and idle(4000) covers the restart and reconnection
        // before the flow is chosen again.
        app.device.reOta = false;
        app.device.libReceived = true;
        BleDevicesList.ota_main.newProcedure();
        app.device.restart();
        idle(4000);
        chooseFlow(R.id.flow_2_select_button);
        assertEquals("Re-OTA is not supported by the device.", app.text(R.id.status_bar));
    }

    @Test
    public void flowSelectionDialogChoosesOneBin() throws Exception {
        open(true, false);
        app.device.features = 0x07;
        BleDevicesList.ota_main.enableFlowSelection(true);
        app.openUpdate();
        chooseFlow(R.id.flow_1_select_button);
        assertEquals(1, BleDevicesList.ota_main.getFlowType());
        // Flow 1 sends one file, so the device must be ready without restarting and the second
        // chooser stays hidden.
        assertEquals("ready without a restart", 0, app.device.restarts);
        assertEquals("Ready for update", app.text(R.id.status_bar));
        assertEquals(View.INVISIBLE, app.button(R.id.choosefile2).getVisibility());
    }

    @Test
    public void threeByteModeAloneSendsTheWholeFile() throws Exception {
        open(false, true);
        app.openUpdate();
        // With only the three-byte service there is no flow dialog, so the screen asks for a file
        // at once.
        assertEquals("Please select a file", app.text(R.id.status_bar));
        byte[] content = AppDriver.code(40, new byte[]{1, 2, 3, 4});
        app.startWith(app.write("three.bin", content));
        // Each three-byte packet carries 16 code bytes, so the 40-byte image goes out as three
        // packets, 48 bytes in all; the last 8 bytes are expected as 0xFF fill.
        byte[] expected = Arrays.copyOf(content, 48);
        Arrays.fill(expected, 40, 48, (byte) 0xFF);
        assertArrayEquals(expected, app.device.received());
        assertTrue(AppDriver.shownMessages().contains(string(R.string.update_successfully)));
    }

    @Test
    public void threeByteModeChosenBesideTheOtaServiceAndItsSettings() throws Exception {
        open(true, true);
        app.openUpdate();
        // Offering both services brings up a mode dialog. Its negative button picks three-byte
        // mode, flow type 3, after which the screen shows the three-byte service id.
        assertEquals(string(R.string.dialog_choose_mode), AppDriver.dialogMessage());
        AppDriver.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, BleDevicesList.ota_main.getFlowType());
        assertEquals("Ready for update", app.text(R.id.status_bar));
        assertEquals("Service ID:fff0", app.text(R.id.serviceid));

        Menu menu = shadowOf(app.update).getOptionsMenu();
        // onPreparePanel is called before the item is selected, so the options menu is prepared as
        // it is when opened.
        app.update.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        app.update.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.setting));
        idle(100);
        EditText service = app.update.findViewById(R.id.update_code_service);
        assertEquals("fff0", service.getText().toString());
        service.setText("");
        // Typing each character separately passes it through the field's input handling; the z's
        // are dropped and only the hex digits stay.
        for (char typed : "zzzzabc".toCharArray()) service.append(String.valueOf(typed));
        assertEquals("only hex digits can be typed", "abc", service.getText().toString());
        app.update.findViewById(R.id.save).performClick();
        idle(100);
        assertEquals(string(R.string.dialog_error_uuid), AppDriver.dialogMessage());
        // After three digits are refused on save, "de" is appended and the save succeeds. The
        // stored service UUID carries abcd in the 16-bit slot of the Bluetooth base UUID, so
        // nothing past four digits reaches it.
        service.append("de");
        app.update.findViewById(R.id.save).performClick();
        idle(100);
        assertEquals(string(R.string.dialog_save_successfully), AppDriver.dialogMessage());
        assertEquals("0000abcd-0000-1000-8000-00805f9b34fb", new UuidManager(app.update).get().getUUID_UPDATE_CODE_SERVICE().toString());
        app.update.findViewById(R.id.setdefault).performClick();
        assertEquals("fff0", service.getText().toString());
    }

    @Test
    public void refusedFilesTurnTheButtonRedAndKeepStartOff() throws Exception {
        open(true, false);
        app.openUpdate();
        // An 8-byte file is too short to hold a header, so the chooser turns red, start stays off
        // and the header error is shown.
        app.choose(R.id.choosefile, app.write("short.bin", new byte[8]));
        assertEquals(Color.RED, ((ColorDrawable) app.button(R.id.choosefile).getBackground()).getColor());
        assertFalse(app.button(R.id.startupdate).isEnabled());
        assertEquals(string(R.string.error_no_header), app.text(R.id.error));

        byte[] version = {0, 0, 0, 1};
        // A header followed by no code gives the code-size error instead.
        app.choose(R.id.choosefile, app.otaFile("empty.bin", version, version, version, new byte[0]));
        assertEquals(string(R.string.error_code_size), app.text(R.id.error));
        assertFalse(app.button(R.id.startupdate).isEnabled());

        app.choose(R.id.choosefile, app.goodFile("good.bin", 5));
        assertTrue(app.button(R.id.startupdate).isEnabled());

        // The good file has just turned start on; this wrong-size file must turn it off again, so
        // each choice is checked afresh.
        File wrongSize = app.otaFile("size.bin", version, version, version, new byte[6]);
        app.choose(R.id.choosefile, wrongSize);
        assertEquals(Color.RED, ((ColorDrawable) app.button(R.id.choosefile).getBackground()).getColor());
        assertFalse(app.button(R.id.startupdate).isEnabled());
    }

    @Test
    public void dataResponseErrorReachesTheScreen() throws Exception {
        open(true, false);
        BleDevicesList.ota_main.SpeedModeSetting(0);
        // Packet number 1 is the second data packet, as packets are counted from 0. Its answer
        // carries the unknown-data-format result, which must reach the error view.
        app.device.failPacket(1, FlowControlCommands.DATA_UNKNOWN_DATA_FORMAT);
        app.openUpdate();
        app.startWith(app.goodFile("a.bin", 5));
        assertEquals(string(R.string.error_unknown_data_format), app.text(R.id.error));
    }

    @Test
    public void commandResultErrorReachesTheScreen() throws Exception {
        open(true, false);
        // Only the finish command is answered with the forced result, and only once, so every
        // earlier step succeeds and the error comes from the end of the procedure.
        app.device.answerCommandWith(FlowControlCommands.OPCODE_UPDATE_PROCEDURE_FINISH, FlowControlCommands.CMD_TERMINATE_PROCEDURE_UNSUCCESSFULLY);
        app.openUpdate();
        app.startWith(app.goodFile("a.bin", 5));
        assertEquals(string(R.string.error_terminate_unsuccessfully), app.text(R.id.error));
    }

    @Test
    public void severeErrorAndAbortAlertShowTheirDialogs() throws Exception {
        open(true, false);
        app.openUpdate();
        // The device sends these frames unasked on its command characteristic. First an abort
        // alert: its dialog's positive button brings the screen back to ready. Then a severe-error
        // frame of opcode, length 1 and error code, whose dialog names the error.
        app.device.sendCommandFrame(FlowControlCommands.Request_Abort_Alert());
        idle(100);
        assertEquals(string(R.string.app_abort), AppDriver.dialogMessage());
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ready for update", app.text(R.id.status_bar));

        app.device.sendCommandFrame(new byte[]{FlowControlCommands.OPCODE_PERIPHERAL_SEVERE_ERROR, 1, FlowControlCommands.SEVERE_ERROR_FLASH_WRITE_FAILURE});
        idle(100);
        assertEquals("Severe error of the device: flash write failure.", AppDriver.dialogMessage());
    }

    @Test
    public void restartedDeviceIsFoundUnderItsNewAddress() throws Exception {
        open(true, false);
        // After its restart the device advertises under a new address with its public address,
        // colons removed, appended to its name. The app must follow it to the new address and keep
        // that colon-free form among its candidates.
        app.device.addressAfterRestart = "C0:FF:EE:00:00:99";
        app.openUpdate();
        assertEquals("Ready for update", app.text(R.id.status_bar));
        assertEquals("C0:FF:EE:00:00:99", Update.getTheDeviceAddrWhichHadConnected());
        assertTrue(BleDevicesList.ota_main.getCandidateAddresses().contains("C0FFEE000001"));
    }

    @Test
    public void cyclicAutoOtaUpdatesWithEachFileInTurn() throws Exception {
        open(true, false);
        // Cyclic mode reads its files from this folder in external storage; the two files are
        // built elsewhere and moved in.
        File folder = new File(Environment.getExternalStorageDirectory(), "CyclicAutoOTA/Flow1");
        folder.mkdirs();
        app.goodFile("a.bin", 0x31).renameTo(new File(folder, "a.bin"));
        app.goodFile("b.bin", 0x32).renameTo(new File(folder, "b.bin"));
        app.openUpdate();
        Menu menu = shadowOf(app.update).getOptionsMenu();
        // The menu is prepared five times before the cycle_mode item is expected to be visible.
        for (int i = 0; i < 5; i++) app.update.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.cycle_mode).isVisible());
        app.update.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.cycle_mode));
        idle(100);
        // Opening cyclic mode shows a dialog naming the files found. Closing it must leave the
        // cycle_mode item visible, so the mode can be opened again.
        assertTrue(AppDriver.dialogMessage().contains("a.bin"));
        app.update.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.close_cycle_mode));
        assertTrue("closing leaves cyclic mode", menu.findItem(R.id.cycle_mode).isVisible());
        app.update.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.cycle_mode));
        idle(100);
        app.button(R.id.startupdate).performClick();
        // Polls at most 20 times and stops as soon as the message reads Phase: 1, so a slow run
        // fails on the assertion below instead of hanging. Each round idles the looper and sleeps
        // briefly in real time.
        for (int i = 0; i < 20 && !app.text(R.id.cyclic_auto_ota_message).startsWith("Phase: 1"); i++) {
            idle(500);
            Thread.sleep(20);
        }
        assertEquals("Phase: 1, Next bin number: 0", app.text(R.id.cyclic_auto_ota_message));
    }
}
