/*
 * Computes a 16-byte authorization answer from two random values. The constructor draws
 * randomWriteRequest and exposes a copy passed through Utils.reverse in outputRandomWriteRequest.
 * randomNotifyReceived later XORs the peer's 16 bytes with randomWriteRequest to form an AES-128
 * key, encrypts randomWriteRequest with that key, and XORs the result with the peer bytes again to
 * fill finalWriteRequest, which stays null until then.
 */
package com.talnevik.ota_library.OTA;

import com.talnevik.ota_library.Tools.AESFunc;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;

import java.security.SecureRandom;

public class AuthorizationPermission {
    public static final String TAG = AuthorizationPermission.class.getSimpleName();
    private byte[] randomWriteRequest = new byte[16];
    public byte[] outputRandomWriteRequest = new byte[16];
    private byte[] randomNotify = new byte[16];
    private byte[] AESKey;
    private byte[] AESResult;

    public byte[] finalWriteRequest;

    public AuthorizationPermission() {

        SecureRandom secureRandom = new SecureRandom();

        secureRandom.nextBytes(randomWriteRequest);
        // The reverse is applied only to the copy, so the key and cipher input below still use
        // randomWriteRequest in its drawn order.
        System.arraycopy(randomWriteRequest,0,outputRandomWriteRequest,0,outputRandomWriteRequest.length);
        Utils.reverse(outputRandomWriteRequest);

        Log.i(TAG, "randomWriteRequest: " + Utils.byteArray2String(randomWriteRequest));
    }

    public void randomNotifyReceived(byte[] Indicate16ByteReceive) {

        // Any length other than 16 is ignored, which leaves finalWriteRequest unchanged.
        if (Indicate16ByteReceive.length != randomNotify.length)
            return;

        System.arraycopy(Indicate16ByteReceive, 0, randomNotify, 0, randomNotify.length);
        Utils.reverse(randomNotify);

        AESKey = Utils.XORByteArray(randomWriteRequest, randomNotify);

        AESResult = AESFunc.encryptAES128(randomWriteRequest, AESKey);

        Log.i(TAG, "AESResult: " + Utils.byteArray2String(AESResult));

        if (AESResult!=null)
            finalWriteRequest = Utils.XORByteArray(AESResult, randomNotify);

        Log.i(TAG, "finalWriteRequest: " + Utils.byteArray2String(finalWriteRequest));

        Utils.reverse(finalWriteRequest);

        Log.i(TAG, "reversed finalWriteRequest: " + Utils.byteArray2String(finalWriteRequest));
    }

}
