/*
 * Runs the one-file update from start to finish on the update screen. A file whose header names
 * the device's own customer and product versions is chosen and the start button is clicked. After
 * idling, the test expects the device's firmware version to equal the file's four version bytes,
 * and expects the success message and the end-of-procedure dialog to have been shown.
 */
package com.sollavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnevik.ota_library.OTA.OTA_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    @Test
    public void flowOneUpdatesTheDeviceToTheFilesFirmware() throws Exception {
        AppDriver app = new AppDriver(true, false);
        app.openUpdate();
        assertEquals("Ready for update", app.text(R.id.status_bar));
        byte[] firmware = {0, 0, 0, 9};
        File bin = app.otaFile("new.bin", app.device.customerVersion, app.device.productVersion, firmware, AppDriver.code(64, firmware));
        app.choose(R.id.choosefile, bin);
        assertEquals("File Name:" + bin.getAbsolutePath(), app.text(R.id.choosefile));
        app.button(R.id.startupdate).performClick();
        AppDriver.idle(5000);
        assertTrue(Arrays.equals(firmware, app.device.firmwareVersion));
        assertTrue(AppDriver.shownMessages().contains(app.update.getString(R.string.update_successfully)));
        assertEquals(app.update.getString(R.string.procedure_end_message), AppDriver.dialogMessage());
    }
}
