/*
 * Collects one block of known start address and size from chunks and validates it.
 * setPreserveInformation resets the block, and updateData copies each chunk at its offset. Once
 * the count reaches dataSize, verifyChecksum folds the bytes into 4 by XOR and compares them with
 * checksum. Failures set bits in dataStatus and are reported through errorOccurred, passing checks
 * clear their bit, a match calls dataIsReady, and getData returns the bytes only while dataStatus
 * is 0.
 */
package com.talnevik.ota_library.OTA;

import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;

import java.util.Arrays;

public class PreserveData {

    public static final String TAG = PreserveData.class.getSimpleName();

    public static final int DATA_NORMALLY = 0;
    public static final int DATA_SIZE_INVALID = 1;
    public static final int DATA_DOES_NOT_COMPLETE= 2;
    public static final int DATA_CHECKSUM_DOES_NOT_MATCHED= 4;


    public int startAddress;
    public int dataSize;
    public byte[] checksum;

    /**
     * A bit mask of the three error constants; 0x07 sets all of them, so getData returns null
     * until a block passes every check.
     */
    public int dataStatus = 0x07;

    /**
     * Counts the bytes received contiguously from offset 0, which marks the latest offset where
     * the next chunk may start.
     */
    public int receiveSizeCounter;

    private byte[] data;

    private DataCompleteListener listener;

    private byte[] lastCalculatedChecksum;

    public PreserveData(){}

    public void setPreserveInformation(int startAddress, int size, byte[] checksumInformation){

        Log.i(TAG, "setPreserveInformation: (" + startAddress + ","
                + size + ", " + Utils.byteArray2String(checksumInformation) + ")");

        this.startAddress = startAddress;
        this.dataSize = size;
        this.checksum = checksumInformation;
        this.receiveSizeCounter = 0;
        // A new block starts with all three error flags set, as a new object does.
        this.dataStatus = 0x07;

        data = new byte[size];

        // The listener hears a size error here only if setDataCompleteListener was called before
        // this method.
        validPreserveInformationCheck();
    }

    public void setDataCompleteListener(DataCompleteListener listener){
        this.listener = listener;
    }

    public byte[] getData(){
        if (dataStatus == DATA_NORMALLY){
            return data;
        }
        else
            return null;
    }

    private void validPreserveInformationCheck(){

        // Each ^= on dataStatus in this class runs only after its bit was tested as set, so it
        // always clears that bit.
        if (this.dataSize%4 != 0) {

            dataStatus |= DATA_SIZE_INVALID;

            if (listener != null)
                listener.errorOccurred(DATA_SIZE_INVALID);
        }

        else if ((dataStatus & DATA_SIZE_INVALID)== DATA_SIZE_INVALID){
            dataStatus ^= DATA_SIZE_INVALID;
        }
    }

    public void updateData(int address, byte[] receivedData){

        int start = address - this.startAddress;

        // A chunk starting past the received count would leave a gap, so it is dropped. One
        // starting at or before the count rewinds the counter, and the bytes it overlaps are
        // overwritten.
        if (receiveSizeCounter < start ){
            Log.i(TAG, "receiveSizeCounter<indexToUpdate");
            return;
        }
        else
            this.receiveSizeCounter = start;

        int end = start + receivedData.length>=dataSize
                ? dataSize:start + receivedData.length;

        Log.i(TAG, "update data from ["+ (start-0) + "] to [" + (end-1) +
                "], limit at[" + (dataSize-1) + "]");

        // Bytes beyond dataSize are dropped. Example: with dataSize 8 and counter 4, a 6-byte
        // chunk at offset 4 copies 4 bytes and brings the counter to 8.
        for (int i=0;receiveSizeCounter<dataSize && i < receivedData.length;){

            data[start++] = receivedData[i++];

            receiveSizeCounter++;
        }

        // The checksum XORs 4-byte words, so a block whose size is not a multiple of 4 is not checked.
        if (isDataCompleted() && (dataStatus & DATA_SIZE_INVALID) == 0)
            verifyChecksum();
    }

    public void resetUpdatePoint(){
        receiveSizeCounter = 0;
        // The emptied block is incomplete again; the other flags change on the next completion check.
        dataStatus |= DATA_DOES_NOT_COMPLETE;
        data = new byte[dataSize];
    }

    /**
     * It runs after every chunk, so each chunk that leaves the block short reports
     * DATA_DOES_NOT_COMPLETE to the listener.
     */
    private boolean isDataCompleted(){

        if (receiveSizeCounter != dataSize) {

            dataStatus |= DATA_DOES_NOT_COMPLETE;

            if (listener != null)
                listener.errorOccurred(DATA_DOES_NOT_COMPLETE);
        }

        else if ((dataStatus & DATA_DOES_NOT_COMPLETE)== DATA_DOES_NOT_COMPLETE){
            dataStatus ^= DATA_DOES_NOT_COMPLETE;
        }

        return receiveSizeCounter == dataSize;
    }

    private void verifyChecksum(){

        byte[] checksumAttachParam = new byte[4];
        System.arraycopy(data, 0, checksumAttachParam, 0, checksumAttachParam.length);

        byte[] sub;

        for (int i=4;i<dataSize;){

            sub = new byte[4];

            System.arraycopy(data, i, sub, 0, sub.length);

            i += 4;

            checksumAttachParam = Utils.XORByteArray(checksumAttachParam,sub);
        }

        lastCalculatedChecksum = checksumAttachParam;

        // Arrays.equals matches only if checksum is exactly the 4-byte folded word;
        // lastCalculatedChecksum keeps the fold for either outcome.
        if (!Arrays.equals(checksumAttachParam, checksum)){

            dataStatus |= DATA_CHECKSUM_DOES_NOT_MATCHED;

            if (listener != null)
                listener.errorOccurred(DATA_CHECKSUM_DOES_NOT_MATCHED);
        }
        else{
            if ((dataStatus & DATA_CHECKSUM_DOES_NOT_MATCHED)== DATA_CHECKSUM_DOES_NOT_MATCHED){
                dataStatus ^= DATA_CHECKSUM_DOES_NOT_MATCHED;
            }

            if (listener!=null)
                listener.dataIsReady();
        }
    }

    public byte[] getLastCalculatedChecksum(){
        return lastCalculatedChecksum;
    }

    public interface DataCompleteListener{

        public void dataIsReady();

        public void errorOccurred(int errorCode);
    }
}
