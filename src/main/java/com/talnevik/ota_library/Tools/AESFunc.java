package com.talnevik.ota_library.Tools;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 on whole 16-byte blocks (ECB, no padding).
 */
public class AESFunc {
    private static final String TAG = AESFunc.class.getSimpleName();

    public static byte[] encryptAES128(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decryptAES128(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * Null when the key is not 16 bytes or the data is not whole blocks.
     */
    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.w(TAG, "AES failed: " + e);
            return null;
        }
    }
}
