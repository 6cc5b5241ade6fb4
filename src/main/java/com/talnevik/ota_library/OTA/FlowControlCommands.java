/*
 * Builds and parses the byte packets of the update protocol; every method is static, keeps no
 * state and returns a new array per call. The frame builders come in 3Bytes and 7Bytes variants
 * and open with three fixed bytes. Their data frames carry 16 payload bytes behind a 0xFA or 0xAA
 * lead byte, and their success and fail end frames differ only in the second byte. Command packets
 * are an opcode followed by a parameter-length byte. Responses are OPCODE_RESPONSE, a length, the
 * answered opcode and a result code, and ResponseCheck turns a received response back into a
 * ResponseCheckInfo.
 */
package com.talnevik.ota_library.OTA;

import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;

public class FlowControlCommands {

    public static final String TAG = FlowControlCommands.class.getSimpleName();

    /**
     * Each command packet carries one of these opcodes as its first byte, and a response echoes it
     * in its third byte.
     */
    public static final byte OPCODE_REQUEST_CUSTOMER_VERSION = 0x01;
    public static final byte OPCODE_REQUEST_PRODUCT_VERSION = 0x02;
    public static final byte OPCODE_REQUEST_FIRMWARE_VERSION = 0x03;
    public static final byte OPCODE_UPDATE_PROCEDURE_START = 0x04;
    public static final byte OPCODE_UPDATE_PROCEDURE_FINISH = 0x05;
    public static final byte OPCODE_UPDATE_PROCEDURE_TERMINATE = 0x06;
    public static final byte OPCODE_UPDATE_PROCEDURE_END = 0x07;
    public static final byte OPCODE_REQUEST_LINK_RESET = 0x09;
    public static final byte OPCODE_REQUEST_INTERVAL_FLAG = 0x0A;
    public static final byte OPCODE_REQUEST_OTA_LOOP = 0x0B;
    public static final byte OPCODE_REQUEST_HIGH_SPEED_SUPPORT_OR_NOT = 0x0C;
    public static final byte OPCODE_REQUEST_DATA_ERROR_ENABLE = 0x0D;
    public static final byte OPCODE_REQUEST_RE_OTA = 0x0E;
    public static final byte OPCODE_GET_FEATURE= 0x0F;
    public static final byte OPCODE_WRITE_CHECKSUM= 0x10;
    public static final byte OPCODE_REQUEST_PUBLIC_ADDRESS= 0x12;

    /**
     * Its value lies between OPCODE_WRITE_CHECKSUM and OPCODE_REQUEST_PUBLIC_ADDRESS although it
     * is declared apart, so a new opcode must avoid 0x11 as well as 0x08.
     */
    public static final byte OPCODE_PERIPHERAL_SEVERE_ERROR = 0x11;

    public static final byte OPCODE_RESPONSE = 0x08;

  /*
    [Result's Value] of Response
   */
    public static final byte CMD_SUCCESS = 0x01;
    public static final byte CMD_OPCODE_NOT_SUPPORTED = 0x02;
    public static final byte CMD_TERMINATE_PROCEDURE_UNSUCCESSFULLY = 0x03;
    public static final byte CMD_NO_VERSION_VALUE_FOUND = 0x04;
    public static final byte CMD_PROCEDURE_NOT_COMPLETE = 0x05;
    public static final byte CMD_OTALOOP_SUPPORTED = 0x06;
    public static final byte CMD_CHECKSUM_ERROR = 0x07;

    //  Severe Error for Peripheral
    public static final byte SEVERE_ERROR_BATTERY_CRITICALLY_LOW_LEVEL           = 0x00;
    public static final byte SEVERE_ERROR_START_ADDRESS_MISMATCH                 = 0x01;
    public static final byte SEVERE_ERROR_UNKNOWN_WRITTING_DATA_FORMAT_OR_MISS_ADDRESS = 0x02;
    public static final byte SEVERE_ERROR_FLASH_WRITE_FAILURE                    = 0x03;
    public static final byte SEVERE_ERROR_FAILED_TO_SEND_INDICATE                =0x04;


    /*
      [Result's Value] of Data Response
     */
    public static final byte DATA_START_ADDRESS_MISMATCH = 0x02;
    public static final byte DATA_UNKNOWN_DATA_FORMAT = 0x03;

    /**
     * Only bit 0 is set, so bitChecking reports FEATURE_CHECKSUM and no other feature for this
     * byte.
     */
    public static final byte[] GET_FEATURE_SUPPORT = {0x01};

    /**
     * These are bit positions 0 to 7 within a feature byte and valid index values for bitChecking.
     */
    public static final int FEATURE_CHECKSUM  = 0;
    public static final int FEATURE_FLOW_SELECT  =1;
    public static final int FEATURE_START_WITHOUT_DISCONNECT = 2;
    public static final int FEATURE_RFU_4  = 3;
    public static final int FEATURE_RFU_5  = 4;
    public static final int FEATURE_RFU_6  = 5;
    public static final int FEATURE_RFU_7  = 6;
    public static final int FEATURE_RFU_8  = 7;

    /**
     * Five bytes: three fixed header bytes followed by two zero bytes; the 7Bytes variant shares
     * the header but fills the trailing four bytes.
     */
    public static byte[] Update_Code_Start_Request_Command_3Bytes()
    {
        byte[] temp = new byte[5];

        temp[0] = (byte) 0xFC;
        temp[1] = (byte) 0x12;
        temp[2] = (byte) 0xCC;
        temp[3] = (byte) 0x00;
        temp[4] = (byte) 0x00;

        return temp;
    }

    public static byte[] Update_Code_Start_Response_Command_3Bytes()
    {
        byte[] temp = new byte[5];
        temp[0] = (byte) 0xAC;
        temp[1] = (byte) 0xED;
        temp[2] = (byte) 0xAC;
        temp[3] = (byte) 0x00;
        temp[4] = (byte) 0x00;
        return temp;
    }

    /**
     * Builds 0xFA, the length bytes, then exactly the first 16 bytes of data, so data must hold at
     * least 16 bytes. If Utils.hexStringToByteArray yields one byte the frame is 18 bytes long.
     * Otherwise it is 19 bytes and only the first two converted bytes are used, swapped: {0x01,
     * 0x02} is written as 0x02, 0x01.
     */
    public static byte[] Send_Update_Code_Data_Request_3Bytes(String length, byte[] data)
    {
        byte[] lengthBytes = Utils.hexStringToByteArray(length);
        Log.i(TAG, "Length: " + String.valueOf(lengthBytes.length));
        byte[] temp;
        // j is the first payload index and moves to 3 when two length bytes are written.
        int j=2;
        if(lengthBytes.length==1){
            temp = new byte[18];
            temp[1] = lengthBytes[0];
        }
        else {
            temp = new byte[19];
            temp[1] = lengthBytes[1];
            temp[2] = lengthBytes[0];
            j=3;
        }
        temp[0] = (byte) 0xFA;

        for (int i=0; i<16; i++)
            temp[j++] = data[i];
        return temp;
    }

    /**
     * The layout matches Send_Update_Code_Data_Request_3Bytes, with 0xAA as the lead byte.
     */
    public static byte[] Send_Update_Code_Data_Response_3Bytes(String length, byte[] data)
    {
        byte[] lengthBytes = Utils.hexStringToByteArray(length);
        Log.i(TAG, "Length: " + String.valueOf(lengthBytes.length));
        byte[] temp;
        int j=2;
        if(lengthBytes.length==1){
            temp = new byte[18];
            temp[1] = lengthBytes[0];
        }
        else {
            temp = new byte[19];
            temp[1] = lengthBytes[1];
            temp[2] = lengthBytes[0];
            j=3;
        }
        temp[0] = (byte) 0xAA;

        for (int i=0; i<16; i++)
            temp[j++] = data[i];
        return temp;
    }

    /**
     * Three-byte end frames: the request leads with 0xFC, while the two responses lead with 0xAC
     * and differ only in the second byte.
     */
    public static byte[] Update_Code_End_Request_Command_3Bytes()
    {
        byte[] temp = new byte[3];
        temp[0] = (byte) 0xFC;
        temp[1] = (byte) 0x23;
        temp[2] = (byte) 0xCC;
        return temp;
    }

    public static byte[] Update_Code_End_Response_Command_Success_3Bytes()
    {
        byte[] temp = new byte[3];
        temp[0] = (byte) 0xAC;
        temp[1] = (byte) 0xDC;
        temp[2] = (byte) 0xAC;
        return temp;
    }

    public static byte[] Update_Code_End_Response_Command_Fail_3Bytes()
    {
        byte[] temp = new byte[3];
        temp[0] = (byte) 0xAC;
        temp[1] = (byte) 0xAE;
        temp[2] = (byte) 0xAC;
        return temp;
    }

    /**
     * Seven bytes: the three fixed start bytes, length, the first two bytes of size in their given
     * order, then StartingPage; size must hold at least two bytes.
     */
    public static byte[] Update_Code_Start_Request_Command_7Bytes(byte length, byte[] size, byte StartingPage)
    {
        byte[] temp = new byte[7];

        temp[0] = (byte) 0xFC;
        temp[1] = (byte) 0x12;
        temp[2] = (byte) 0xCC;
        temp[3] = length;

        temp[4] = size[0];
        temp[5] = size[1];

        temp[6] = StartingPage;

        return temp;
    }

    /**
     * It mirrors the 7-byte start request under the 0xAC 0xED 0xAC header.
     */
    public static byte[] Update_Code_Start_Response_Command_7Bytes(byte length, byte[] size, byte StartingPage)
    {
        byte[] temp = new byte[7];

        temp[0] = (byte) 0xAC;
        temp[1] = (byte) 0xED;
        temp[2] = (byte) 0xAC;
        temp[3] = length;

        temp[4] = size[0];
        temp[5] = size[1];

        temp[6] = StartingPage;

        return temp;
    }

    /**
     * Nineteen bytes: 0xFA, header[2] and header[3] as the counter, then the first 16 bytes of
     * data. header needs at least four bytes and data at least 16, and the other header bytes are
     * ignored.
     */
    public static byte[] Send_Update_Code_Data_Request_7Bytes(byte[] header, byte[] data)
    {
        byte[] temp = new byte[19];
        temp[0] = (byte) 0xFA;

        temp[1] = header[2];//- counter bytes
        temp[2] = header[3];

        for (int i=0; i<16; i++)
            temp[i+3] = data[i];
        return temp;
    }

    /**
     * Same as Send_Update_Code_Data_Request_7Bytes but led by 0xAA.
     */
    public static byte[] Send_Update_Code_Data_Response_7Bytes(byte[] header, byte[] data)
    {
        byte[] temp = new byte[19];
        temp[0] = (byte) 0xAA;

        temp[1] = header[2];//- counter bytes
        temp[2] = header[3];

        for (int i=0; i<16; i++)
            temp[i+3] = data[i];
        return temp;
    }

    /**
     * Seven bytes: the 3-byte end header, maxChecksumError, attachparam[0] and attachparam[1],
     * then maxRetryCount.
     */
    public static byte[] Update_Code_End_Request_Command_7Bytes(byte maxChecksumError, byte[] attachparam, byte maxRetryCount)
    {
        byte[] temp = new byte[7];
        temp[0] = (byte) 0xFC;
        temp[1] = (byte) 0x23;
        temp[2] = (byte) 0xCC;

        temp[3] = maxChecksumError;

        temp[4] = attachparam[0];
        temp[5] = attachparam[1];

        temp[6] = maxRetryCount;

        return temp;
    }

    /**
     * The success and fail replies share this layout and differ only in byte 1 (0xDC against
     * 0xAE); comply takes the slot that maxRetryCount has in the request.
     */
    public static byte[] Update_Code_End_Reponse_Command_Success_7Bytes(byte maxChecksumError, byte[] attachparam, byte comply)
    {
        byte[] temp = new byte[7];
        temp[0] = (byte) 0xAC;
        temp[1] = (byte) 0xDC;
        temp[2] = (byte) 0xAC;

        temp[3] = maxChecksumError;

        temp[4] = attachparam[0];
        temp[5] = attachparam[1];

        temp[6] = comply;

        return temp;
    }

    public static byte[] Update_Code_End_Reponse_Command_Fail_7Bytes(byte maxChecksumError, byte[] attachparam, byte comply)
    {
        byte[] temp = new byte[7];
        temp[0] = (byte) 0xAC;
        temp[1] = (byte) 0xAE;
        temp[2] = (byte) 0xAC;

        temp[3] = maxChecksumError;

        temp[4] = attachparam[0];
        temp[5] = attachparam[1];

        temp[6] = comply;

        return temp;
    }

    /**
     * Each parameterless command is its opcode plus a zero length byte, matching ResponseCheck,
     * which reads byte 1 as the count of the bytes that follow it.
     */
    public static byte[] Request_Customer_Version(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_CUSTOMER_VERSION;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Request_Product_Version(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_PRODUCT_VERSION;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Request_Firmware_Version(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_FIRMWARE_VERSION;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Update_Procedure_Start(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_UPDATE_PROCEDURE_START;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Update_Procedure_Finish(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_UPDATE_PROCEDURE_FINISH;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Update_Procedure_Abort(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_UPDATE_PROCEDURE_TERMINATE;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Update_Procedure_End()
    {
        byte[] temp = new byte[2];
        temp[0] = OPCODE_UPDATE_PROCEDURE_END;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Request_Link_Reset(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_LINK_RESET;
        temp[1] = 0;
        return temp;
    }

    /**
     * Sends OPCODE_REQUEST_INTERVAL_FLAG (0x0A), so replies to this command carry that opcode
     * rather than a separate abort code.
     */
    public static byte[] Request_Abort_Alert(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_INTERVAL_FLAG ;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Request_OTA_Loop(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_OTA_LOOP;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Request_High_Speed_Structure(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_HIGH_SPEED_SUPPORT_OR_NOT;
        temp[1] = 0;
        return temp;
    }

    /**
     * Sends OPCODE_REQUEST_DATA_ERROR_ENABLE (0x0D).
     */
    public static byte[] Request_Notification_Disable(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_DATA_ERROR_ENABLE;
        temp[1] = 0;

        return temp;
    }

    /**
     * Sends OPCODE_REQUEST_RE_OTA (0x0E); the replies to it are built by
     * Flow2_Procedure_Change_Success and Flow2_Procedure_Change_Not_Support.
     */
    public static byte[] Flow2_Procedure_Change(){
        byte[] temp = new byte[2];
        temp[0] = OPCODE_REQUEST_RE_OTA ;
        temp[1] = 0;
        return temp;
    }

    public static byte[] Get_feature(){
        byte[] temp = new byte[2];
        temp[0]= OPCODE_GET_FEATURE;
        temp[1] = 0;
        return temp;
    }

    /**
     * Folds rawData[pos, pos+length) into 4 bytes by XOR of successive 4-byte words and returns
     * the 6-byte packet {0x10, 4, c0, c1, c2, c3}. It returns null when rawData.length is not a
     * multiple of 4; the whole array is checked, not the slice. Example: pos 0 and length 8 copy
     * bytes 0-3, XOR bytes 4-7 once and log 2. pos+length must stay inside rawData and length
     * should be a multiple of 4, otherwise the last word reads past the slice; a length under 4
     * still takes the first word.
     */
    public static byte[] Write_ChecksumAttachParameter(byte[] rawData, int pos, int length){

        if (rawData.length % 4 != 0)
            return null;

        Log.i(TAG, "blockDataLength: "+length);

        int totalChecksumLength =  pos+length;

        int i =1;

        byte[] data;

        byte[] checksumAttachParam = new byte[4];

        // The first word seeds the fold, so i starts at 1 and counts the words already taken.
        System.arraycopy(rawData,pos, checksumAttachParam, 0, 4);

        for (pos+=4; pos< totalChecksumLength; pos+=4, ++i){
            data = new byte[4];
            System.arraycopy(rawData, pos, data, 0, data.length);

            checksumAttachParam = Utils.XORByteArray(checksumAttachParam, data);

        }
        Log.i(TAG, "XOR times: "+i);

        byte[] temp = new byte[6];
        temp[0] = OPCODE_WRITE_CHECKSUM;
        // The parameter length is always 4, the size of the folded word.
        temp[1] = (byte)checksumAttachParam.length;

        int k=2;
        for (int j=0; j<checksumAttachParam.length; ++j,++k){
            temp[k] = checksumAttachParam[j];
        }

        return temp;
    }

    public static byte[] Request_Public_Address(){
        byte[] temp = new byte[2];
        temp[0]= OPCODE_REQUEST_PUBLIC_ADDRESS;
        temp[1] = 0;
        return temp;
    }

    /*
      [Response]
     */

    public static byte[] Response_Customer_Version(){
        // A response packet is OPCODE_RESPONSE, a length byte, the answered opcode and the result;
        // only those first four bytes are built here.
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 6;//length;
        temp[2] = OPCODE_REQUEST_CUSTOMER_VERSION;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    public static byte[] Response_Product_Version(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 6;//length;
        temp[2] = OPCODE_REQUEST_PRODUCT_VERSION;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    public static byte[] Response_Firmware_Version(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 6;//length;
        temp[2] = OPCODE_REQUEST_FIRMWARE_VERSION;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    /**
     * Length 2 counts the opcode and result bytes, so this 4-byte packet passes ResponseCheck's
     * data.length - 2 test.
     */
    public static byte[] Update_Procedure_Start_Success(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 2;
        temp[2] = OPCODE_UPDATE_PROCEDURE_START;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    public static byte[] Update_Procedure_Finish_Success(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 2;
        temp[2] = OPCODE_UPDATE_PROCEDURE_FINISH;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    public static byte[] Update_Procedure_End_Success(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 2;
        temp[2] = OPCODE_UPDATE_PROCEDURE_END;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    public static byte[] Response_Link_Reset(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 2;//length;
        temp[2] = OPCODE_REQUEST_LINK_RESET;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    public static byte[] Response_OTA_Loop(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 2;//length;
        temp[2] = OPCODE_REQUEST_OTA_LOOP;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    public static byte[] Response_High_Speed_Structure(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 2;//length;
        temp[2] = OPCODE_REQUEST_HIGH_SPEED_SUPPORT_OR_NOT;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    public static byte[] Response_Notification_Disable(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 2;//length;
        temp[2] = OPCODE_REQUEST_DATA_ERROR_ENABLE;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    public static byte[] Flow2_Procedure_Change_Success(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 2;//length;
        temp[2] = OPCODE_REQUEST_RE_OTA;
        temp[3] = CMD_SUCCESS;

        return temp;
    }

    /**
     * It matches Flow2_Procedure_Change_Success except that the result is
     * CMD_OPCODE_NOT_SUPPORTED.
     */
    public static byte[] Flow2_Procedure_Change_Not_Support(){
        byte[] temp = new byte[4];
        temp[0]= OPCODE_RESPONSE;
        temp[1] = 2;//length;
        temp[2] = OPCODE_REQUEST_RE_OTA;
        temp[3] = CMD_OPCODE_NOT_SUPPORTED;

        return temp;
    }

    /**
     * Builds address[2], address[1], address[0], then the count n = length[0] read unsigned, then
     * the first n bytes of data. The & 0xFF keeps counts above 127 positive: length[0] = (byte)
     * 0x80 gives n = 128 and a 132-byte array. address needs three bytes and data at least n.
     */
    public static byte[] Data_Request(byte[] address, byte[] length, byte[] data){

        byte[] temp = new byte[4+(length[0]&0xFF)];

        temp[0] = address[2];
        temp[1] = address[1];
        temp[2] = address[0];
        temp[3] = length[0];

        for (int i=0; i<(length[0]&0xFF); ++i)
            temp[4+i] = data[i];

        return temp;
    }

    /**
     * Echoes the address in the reversed order that Data_Request uses, then CMD_SUCCESS.
     */
    public static byte[] Data_Response_Success(byte[] address){
        byte[] temp = new byte[4];
        temp[0] = address[2];
        temp[1] = address[1];
        temp[2] = address[0];
        temp[3] = CMD_SUCCESS;
        return temp;
    }

    /**
     * Unlike Data_Response_Success, this reply and the unknown-format reply keep the address bytes
     * in their given order.
     */
    public static byte[] Data_Response_StartAddressMismatch(byte[] address){
        byte[] temp = new byte[4];
        temp[0] = address[0];
        temp[1] = address[1];
        temp[2] = address[2];
        temp[3] = DATA_START_ADDRESS_MISMATCH;
        return temp;
    }

    public static byte[] Data_Response_UnknownDataFormat_Missing_Address(byte[] address){
        byte[] temp = new byte[4];
        temp[0] = address[0];
        temp[1] = address[1];
        temp[2] = address[2];
        temp[3] = DATA_UNKNOWN_DATA_FORMAT;
        return temp;
    }

    /**
     * Returns null unless data[0] is OPCODE_RESPONSE and the unsigned byte data[1] is nonzero and
     * equals data.length - 2; data must hold at least one byte. Example: {0x08, 0x04, 0x0F, 0x01,
     * 0xAA, 0xBB} has length 4 = 6 - 2, giving RequestCode 0x0F, Result 0x01 and Parameter {0xAA,
     * 0xBB}. With length 2, Parameter stays null.
     */
    protected static ResponseCheckInfo ResponseCheck(byte[] data)
    {

        ResponseCheckInfo output = null;

        if (data[0] == OPCODE_RESPONSE) {

            output = new ResponseCheckInfo();

            int length = data[1]&0xff;

            int realLength = data.length-2;

            if (realLength != length || length==0) return null;

            output.RequestCode = data[2];

            output.Result = data[3];

            if (2 < length){
                output.Parameter = new byte[length - 2];

                System.arraycopy(data,4,output.Parameter,0,output.Parameter.length);
            }
        }

        // The result is already final here; this block only logs it.
        if (output!=null) {
            byte[] tem = new byte[1];
            tem[0] = output.RequestCode;

            Log.i(TAG, "RequestCode: " + Utils.byteArray2String(tem));

            if (output.Parameter!=null)
                Log.i(TAG, "Parameter: " + Utils.byteArray2String(output.Parameter));
        }

        return output;
    }

    /**
     * Shifts data right by index and tests the low bit. For example, data 0x05 gives true for
     * index 0 and 2 and false for index 1; indexes 0 to 7 address the byte's bits.
     */
    public static boolean bitChecking(byte data, int index){
        return ((data >> index) & 1) == 1;
    }
}
