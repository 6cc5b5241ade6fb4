package com.talnevik.ota_library.Tools;

/**
 * Byte helpers shared by the Bluetooth layer and the update frames.
 */
public class Utils {

    /**
     * Hex text of the bytes, two digits each, separated by spaces: {0x01,0xAB} gives "01 AB".
     */
    public static String byteArray2String(byte[] data) {
        if (data == null) return "null";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append(String.format("%02X", data[i]));
        }
        return builder.toString();
    }

    /**
     * A new array of the byte-wise XOR, as long as the shorter input.
     */
    public static byte[] XORByteArray(byte[] a, byte[] b) {
        byte[] result = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] data) {
        if (data == null) return;
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte temp = data[i];
            data[i] = data[j];
            data[j] = temp;
        }
    }

    /**
     * "0123" gives {0x01,0x23}; an odd length gets a leading zero, so "123" gives the same.
     */
    public static byte[] hexStringToByteArray(String text) {
        if (text.length() % 2 != 0) text = "0" + text;
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Logs the current call stack under the tag, one frame a line.
     */
    public static void printTalnevikStackTrace(String tag) {
        StringBuilder builder = new StringBuilder("Call stack:");
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            builder.append("\n\tat ").append(element);
        }
        Log.d(tag, builder.toString());
    }
}
