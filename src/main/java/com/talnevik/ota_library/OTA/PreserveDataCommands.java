/*
 * Builds the two preserve-data request packets, each an opcode followed by its parameter-length
 * byte.
 */
package com.talnevik.ota_library.OTA;

public class PreserveDataCommands {

    //Request
    public static final byte OPCODE_REQUEST_PRESERVE_DATA_INFORMATION = 0x01;
    public static final byte OPCODE_REQUEST_PRESERVE_DATA = 0x02;

    public static byte[] Request_Preserve_Data_Information(){

        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_PRESERVE_DATA_INFORMATION;
        temp[1] = 0;

        return temp;
    }

    /**
     * args fills bytes 2 to 4 after the length 3: fewer than three bytes leave zeros, and more
     * than three make System.arraycopy throw.
     */
    public static byte[] Request_Preserve_Data(byte[] args){
        byte[] temp = new byte[5];

        temp[0] = OPCODE_REQUEST_PRESERVE_DATA;
        temp[1] = 3; // parameter length

        System.arraycopy(args, 0, temp, 2, args.length);

        return temp;
    }
}
