/*
 * Each test builds a fresh AppDriver whose device is created with ota true and threeByte false,
 * sets how the StandInDevice answers before or after opening the update screen, and checks the
 * error text, the dialogs shown, the bytes the device received or the firmware version it ends
 * with.
 */
package com.sollavel;

import static com.sollavel.AppDriver.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.sollavel.Fragment.BleDevicesList;
import com.talnevik.ota_library.OTA.FlowControlCommands;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rules the update rests on, each through the update screen and the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    private AppDriver app;

    @Before
    public void setUp() {
        // Dialog records are static, so the previous test's dialogs are cleared before any
        // assertion reads them.
        AppDriver.resetDialogs();
        app = new AppDriver(true, false);
    }

    private String string(int id) {
        return app.update.getString(id);
    }

    @Test
    public void fileForAnotherCustomerOrProductIsNotSent() throws Exception {
        app.openUpdate();
        byte[] other = {9, 9, 9, 9};
        // Customer mismatch first, then product mismatch; neither may send any code, which the
        // device's empty received buffer shows.
        app.startWith(app.otaFile("customer.bin", other, app.device.productVersion, other, AppDriver.code(16, other)));
        assertEquals(string(R.string.error_match_customer), app.text(R.id.error));
        app.startWith(app.otaFile("product.bin", app.device.customerVersion, other, other, AppDriver.code(16, other)));
        assertEquals(string(R.string.error_match_product), app.text(R.id.error));
        assertEquals(0, app.device.received().length);
    }

    @Test
    public void firmwareThatDoesNotMatchTheFileFailsTheUpdate() throws Exception {
        app.openUpdate();
        byte[] header = {0, 0, 0, 5};
        // The header claims version 5 but the code's first word is 6; the test expects a
        // failed-update dialog and the firmware-mismatch error.
        app.startWith(app.otaFile("mismatch.bin", app.device.customerVersion, app.device.productVersion, header,
                AppDriver.code(32, new byte[]{0, 0, 0, 6})));
        assertTrue(AppDriver.shownMessages().contains(string(R.string.update_unsuccessfully)));
        assertEquals(string(R.string.error_match_firmware), app.text(R.id.error));
    }

    @Test
    public void commandResultsStopTheProcedure() throws Exception {
        // Set before opening, so the device answers the checksum command with this error from the
        // start.
        app.device.answerCommandWith(FlowControlCommands.OPCODE_WRITE_CHECKSUM, FlowControlCommands.CMD_CHECKSUM_ERROR);
        app.openUpdate();
        app.startWith(app.goodFile("a.bin", 5));
        assertEquals(string(R.string.update_incompletely), AppDriver.dialogMessage());

        app.device.answerCommandWith(FlowControlCommands.OPCODE_REQUEST_FIRMWARE_VERSION, FlowControlCommands.CMD_NO_VERSION_VALUE_FOUND);
        // After a device restart and four simulated seconds, the version request is answered with
        // no version found, which must show as an error.
        app.device.restart();
        idle(4000);
        assertEquals(string(R.string.error_no_version_found), app.text(R.id.error));
    }

    @Test
    public void procedureNotCompleteInFlowOneIsAnError() throws Exception {
        // An unfinished procedure reported when the update starts must show its error and leave
        // Start disabled.
        app.device.answerCommandWith(FlowControlCommands.OPCODE_UPDATE_PROCEDURE_START, FlowControlCommands.CMD_PROCEDURE_NOT_COMPLETE);
        app.openUpdate();
        assertEquals(string(R.string.error_procedure_not_complete), app.text(R.id.error));
        assertFalse(app.button(R.id.startupdate).isEnabled());
    }

    @Test
    public void answerToARequestNotSentIsAWrongProcedure() throws Exception {
        app.openUpdate();
        // The device sends an end-of-procedure frame that was never requested; the status bar must
        // end with the quoted wrong-procedure text.
        app.device.sendCommandFrame(FlowControlCommands.Update_Procedure_End_Success());
        idle(100);
        assertTrue(app.text(R.id.status_bar).endsWith("Wrong procedure!! error code: [07]"));
    }

    @Test
    public void stalledFastWriteSuggestsSlowMode() throws Exception {
        // With stallDataWritesFrom at 2 the test expects the speed-mode dialog, and accepting it
        // must let the update finish with version 5.
        app.device.stallDataWritesFrom = 2;
        app.openUpdate();
        app.startWith(app.goodFile("a.bin", 5));
        assertEquals(string(R.string.dialog_speed_mode_change), AppDriver.dialogMessage());
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(5000);
        assertArrayEquals(new byte[]{0, 0, 0, 5}, app.device.firmwareVersion);
    }

    @Test
    public void refusedAuthorizationAsksWhetherToStay() throws Exception {
        app.openUpdate();
        // Set only after opening, so connecting and checking go through and only later writes get
        // the authorization status.
        app.device.writeStatus = BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION;
        app.startWith(app.goodFile("a.bin", 5));
        assertEquals(string(R.string.dialog_gatt_insuf_author), AppDriver.dialogMessage());
    }

    @Test
    public void deviceWithoutFastModeIsUpdatedPacketByPacket() throws Exception {
        app.device.highSpeed = false;
        app.openUpdate();
        app.startWith(app.goodFile("a.bin", 7));
        assertArrayEquals(new byte[]{0, 0, 0, 7}, app.device.firmwareVersion);
        assertTrue(AppDriver.shownMessages().contains(string(R.string.update_successfully)));
    }

    @Test
    public void decryptionKeyDecryptsTheFileBeforeItIsSent() throws Exception {
        // This hex key is the bytes 0 to 15, the same bytes the cipher below is built from.
        String key = "000102030405060708090a0b0c0d0e0f";
        app.launch();
        BleDevicesList.ota_main.SetDecryptionKey(key);
        app.openUpdate();
        // 40 bytes are two 16-byte blocks with eight left over, so the file cannot be decrypted
        // whole and the button must turn red.
        app.choose(R.id.choosefile, app.write("odd.bin", new byte[40]));
        assertEquals(Color.RED, ((ColorDrawable) app.button(R.id.choosefile).getBackground()).getColor());

        // goodFile gives 16 header bytes and 64 code bytes, 80 in all or five whole blocks, so
        // NoPadding encryption works and the app's decryption must restore version 8.
        byte[] plain = java.nio.file.Files.readAllBytes(app.goodFile("plain.bin", 8).toPath());
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < 16; i++) keyBytes[i] = (byte) i;
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        app.startWith(app.write("encrypted.bin", cipher.doFinal(plain)));
        assertArrayEquals(new byte[]{0, 0, 0, 8}, app.device.firmwareVersion);
    }

    @Test
    public void threeByteEndFailureFailsTheUpdate() throws Exception {
        // The first device stops advertising so the scan finds only the new three-byte one, which
        // uses the same address.
        app.device.stopAdvertising();
        app = new AppDriver(false, true);
        app.device.threeByteEndFails = true;
        app.openUpdate();
        // 32 bytes with no OTA header; the device is set to fail the end of the procedure, which
        // must give the procedure-end dialog and a failed update.
        app.startWith(app.write("three.bin", new byte[32]));
        assertEquals(string(R.string.procedure_end_message), AppDriver.dialogMessage());
        assertTrue(AppDriver.shownMessages().contains(string(R.string.update_unsuccessfully)));
    }
}
