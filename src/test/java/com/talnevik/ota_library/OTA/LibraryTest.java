/*
 * Checks the OTA library's pieces apart from the app. It covers how FlowControlCommands builds and
 * parses frames, how PreserveData assembles a block and reports through its listener, and how
 * AuthorizationPermission derives its answer from two random values. Each expected value is worked
 * out by hand in the test, so a change of byte order, length rule or checksum rule shows up here.
 */
package com.talnevik.ota_library.OTA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's own frames and data checks, called as the update engine calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void framesCarryTheirFieldsInTheProtocolsOrder() throws Exception {
        // Data_Request writes the three address bytes in reverse order, then the length byte, then
        // only as many data bytes as that length gives. With length 3, the fourth data byte, 10,
        // is left out.
        assertArrayEquals(new byte[]{0x56, 0x34, 0x12, 3, 7, 8, 9},
                FlowControlCommands.Data_Request(new byte[]{0x12, 0x34, 0x56}, new byte[]{3}, new byte[]{7, 8, 9, 10}));
        // The checksum XORs the code by position modulo 4: 1^0x10=0x11, 2^0x20=0x22, 3^0x30=0x33
        // and 4^0x40=0x44. It follows the two leading bytes 0x10 and a length of 4.
        assertArrayEquals(new byte[]{0x10, 4, 0x11, 0x22, 0x33, 0x44},
                FlowControlCommands.Write_ChecksumAttachParameter(new byte[]{1, 2, 3, 4, 0x10, 0x20, 0x30, 0x40}, 0, 8));
        // A 6-byte range must give null instead of a frame.
        assertNull(FlowControlCommands.Write_ChecksumAttachParameter(new byte[6], 0, 6));
        byte[] data = new byte[16];
        // The packet is a three-byte head plus the 16 data bytes, 19 in all. The address "123" is
        // read as hexadecimal 0x000123 and written low byte first after the first byte: 0x23, then
        // 0x01.
        byte[] packet = FlowControlCommands.Send_Update_Code_Data_Request_3Bytes("123", data);
        assertEquals(19, packet.length);
        assertEquals(0x23, packet[1]);
        assertEquals(0x01, packet[2]);
        // 0x05 sets bits 0 and 2; the test expects the start-without-disconnect flag among them
        // and the flow-select flag not.
        assertTrue(FlowControlCommands.bitChecking((byte) 0x05, FlowControlCommands.FEATURE_START_WITHOUT_DISCONNECT));
        assertFalse(FlowControlCommands.bitChecking((byte) 0x05, FlowControlCommands.FEATURE_FLOW_SELECT));
    }

    @Test
    public void responseCheckReadsAnswersAndRefusesOthers() {
        // The frame is read as a first byte, then a length of 6 counting the request code, the
        // result and the four parameter bytes, then those fields in that order.
        ResponseCheckInfo info = FlowControlCommands.ResponseCheck(new byte[]{0x08, 0x06, 0x03, 0x01, 1, 2, 3, 4});
        assertEquals(0x03, info.RequestCode);
        assertEquals(0x01, info.Result);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, info.Parameter);
        // A response with no parameter bytes parses with a null Parameter, not an empty one. A
        // length byte claiming more than the frame holds gives null for the whole check, as does a
        // frame that is not a response.
        assertNull(FlowControlCommands.ResponseCheck(FlowControlCommands.Update_Procedure_Start_Success()).Parameter);
        assertNull(FlowControlCommands.ResponseCheck(new byte[]{0x08, 0x06, 0x03, 0x01}));
        assertNull(FlowControlCommands.ResponseCheck(FlowControlCommands.Request_Abort_Alert()));
    }

    @Test
    public void preserveDataIsReadyOnlyWhenCompleteAndItsChecksumMatches() {
        final List<Integer> errors = new ArrayList<Integer>();
        // A one-element array, so the anonymous listener can set it; Java lets it capture only
        // effectively final locals.
        final boolean[] ready = {false};
        PreserveData preserve = new PreserveData();
        preserve.setDataCompleteListener(new PreserveData.DataCompleteListener() {
            @Override
            public void dataIsReady() {
                ready[0] = true;
            }

            @Override
            public void errorOccurred(int errorCode) {
                errors.add(errorCode);
            }
        });
        // The checksum given is the position-wise XOR of the eight bytes delivered below, as in
        // the frame test: {0x11, 0x22, 0x33, 0x44}.
        preserve.setPreserveInformation(0x100, 8, new byte[]{0x11, 0x22, 0x33, 0x44});
        // Only the first half of the 8-byte block arrives, so no data is given out and the last
        // error reported is DATA_DOES_NOT_COMPLETE.
        preserve.updateData(0x100, new byte[]{1, 2, 3, 4});
        assertNull(preserve.getData());
        assertEquals(PreserveData.DATA_DOES_NOT_COMPLETE, (int) errors.get(errors.size() - 1));
        preserve.updateData(0x104, new byte[]{0x10, 0x20, 0x30, 0x40});
        assertTrue(ready[0]);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 0x10, 0x20, 0x30, 0x40}, preserve.getData());

        // The position-wise XOR of {1, 2, 3, 4} is {1, 2, 3, 4} itself, so the checksum of nines
        // fails and the matching one set afterwards succeeds.
        preserve.setPreserveInformation(0, 4, new byte[]{9, 9, 9, 9});
        assertNull("a new block is not ready before its data", preserve.getData());
        preserve.updateData(0, new byte[]{1, 2, 3, 4});
        assertEquals(PreserveData.DATA_CHECKSUM_DOES_NOT_MATCHED, preserve.dataStatus);
        assertNull(preserve.getData());
        preserve.setPreserveInformation(0, 4, new byte[]{1, 2, 3, 4});
        preserve.updateData(0, new byte[]{1, 2, 3, 4});
        assertNotNull(preserve.getData());
        // resetUpdatePoint withdraws the data of a block that was complete.
        preserve.resetUpdatePoint();
        assertNull("a reset block is not ready", preserve.getData());
        ready[0] = false;
        // dataStatus holds bits, so it is tested through a mask. The 10-byte block must set
        // DATA_SIZE_INVALID without calling dataIsReady.
        preserve.setPreserveInformation(0, 10, new byte[4]);
        preserve.updateData(0, new byte[10]);
        assertEquals(PreserveData.DATA_SIZE_INVALID, preserve.dataStatus & PreserveData.DATA_SIZE_INVALID);
        assertFalse(ready[0]);
        assertNull(preserve.getData());
    }

    @Test
    public void authorizationAnswerIsDerivedFromBothRandoms() throws Exception {
        AuthorizationPermission permission = new AuthorizationPermission();
        byte[] notify = new byte[16];
        // i * 13 + 5 gives 16 distinct bytes from 5 to 200, so any slip in byte order changes the
        // result.
        for (int i = 0; i < 16; i++) notify[i] = (byte) (i * 13 + 5);
        permission.randomNotifyReceived(notify);

        // The expected answer is rebuilt by hand. Both randoms are reversed and their XOR is used
        // as the AES key; the reversed own random is encrypted with it in ECB mode without
        // padding; the result is XORed with the reversed notify value and reversed back.
        byte[] random = new byte[16];
        byte[] reversedNotify = new byte[16];
        for (int i = 0; i < 16; i++) {
            random[i] = permission.outputRandomWriteRequest[15 - i];
            reversedNotify[i] = notify[15 - i];
        }
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) (random[i] ^ reversedNotify[i]);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] aes = cipher.doFinal(random);
        byte[] expected = new byte[16];
        for (int i = 0; i < 16; i++) expected[15 - i] = (byte) (aes[i] ^ reversedNotify[i]);
        assertArrayEquals(expected, permission.finalWriteRequest);

        // An 8-byte notify value must leave the earlier answer as it was rather than clear or
        // replace it.
        byte[] before = permission.finalWriteRequest.clone();
        permission.randomNotifyReceived(new byte[8]);
        assertNotNull(permission.finalWriteRequest);
        assertArrayEquals(before, permission.finalWriteRequest);
    }
}
