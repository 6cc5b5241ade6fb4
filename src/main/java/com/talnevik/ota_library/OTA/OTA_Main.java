/*
 * Owns the update session of one screen: it binds BleService, relays LE scan results and, after
 * service discovery, chooses between the OTA service and the three-byte service. The OTA path
 * enables notifications on OTA_CMD and OTA_DATA, then walks a chain of command frames, each sent
 * by sendCommand and advanced by onCommandAnswer when its answer arrives, through feature query,
 * version reads and procedure start. startUpdate then streams the file's code in 16-byte packets,
 * paced by data answers in slow mode or by write acknowledgements in fast mode, and ends with
 * checksum and finish commands. procedureStatus, flowType and the file slots are shared state read
 * by every stage.
 */
package com.talnevik.ota_library.OTA;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talnevik.ota_library.Ble.BleManager;
import com.talnevik.ota_library.Ble.BleService;
import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.Ble.BleUtils;
import com.talnevik.ota_library.Ble.CCallBack;
import com.talnevik.ota_library.Ble.CallBack;
import com.talnevik.ota_library.Tools.AESFunc;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The update engine between the screens and the Bluetooth layer. It binds BleService, scans, and
 * runs the update procedure with the frames of FlowControlCommands: the OTA procedure (flow 1: one
 * bin, flow 2: Lib.bin then App.bin) across the device's restarts, and the three-byte procedure
 * (flow 3). Every callback runs on the main thread.
 */
public class OTA_Main {
    private static final String TAG = OTA_Main.class.getSimpleName();

    /**
     * Commands and their answers travel on OTA_CMD, code packets and data answers on OTA_DATA;
     * onDataAvailable dispatches by these UUIDs.
     */
    public static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");

    /**
     * Values of procedureStatus, reported with flowType to ProcedureListener; flow 2 passes
     * through READY_FOR_BIN1 and READY_FOR_BIN2 before complete.
     */
    public static final int ENABLING_OTA_FUNCTION = 0;
    public static final int DEVICE_IS_READY = 1;
    public static final int UPDATE_IS_COMPLETE = 2;
    public static final int FLOW2_DEVICE_IS_READY_FOR_BIN1 = 3;
    public static final int FLOW2_DEVICE_IS_READY_FOR_BIN2 = 4;

    public static final int FEATURE_TYPE_FLOW_SELECT = 1;

    /**
     * Set by BleManager while a write awaits its acknowledgement; the counter adds one a second.
     */
    public static boolean speedModeCheckingStart = false;
    /**
     * Incremented only by speedModeChecker, and only while speedModeCheckingStart and fastTransfer
     * both hold; the report fires when it reaches exactly SPEED_MODE_STALL_SECONDS, so one count
     * run reports once.
     */
    public static int speedModeCheckingCounter = 0;
    /**
     * Seconds a fast-mode write may stay unacknowledged before slow mode is suggested.
     */
    private static final int SPEED_MODE_STALL_SECONDS = 3;

    /**
     * Flow 1 and 2 files carry a 16-byte header: bytes 0-3 customer version, 4-7 product version,
     * 8-11 firmware version, 12-15 the little-endian code length; each packet carries up to 16
     * code bytes.
     */
    private static final int HEADER_LENGTH = 16;
    private static final int PACKET_LENGTH = 16;
    private static final String PREFS = "ota_main";
    private static final String PREF_SPEED_MODE = "speed_mode";
    private static final String PREF_DECRYPTION_KEY = "decryption_key";

    private final Activity activity;
    private final BluetoothAdapter bluetoothAdapter;
    private final SharedPreferences prefs;
    /**
     * Bound to the main looper, so the fast-mode packet chain and the stall checker run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleService bleService;
    private BleManager bleManager;
    /**
     * bound records bindService's result; serviceConnected turns true only after
     * onServiceConnected has set bleService and bleManager.
     */
    private boolean bound = false;
    private boolean serviceConnected = false;
    private boolean scanning = false;

    private OTAMainScanListener scanListener;
    private BleServiceListener bleServiceListener;
    private ErrorReportListener errorReportListener;
    private ProcedureListener procedureListener;
    private ServiceConnectionListener serviceConnectionListener;
    private TransferringDirectionListener directionListener;
    private NotificationListener notificationListener;

    private boolean enableFlowSelection = false;
    private boolean keepPublicAddress = false;
    /**
     * Filled from the device's public-address answer in two spellings, with and without colons;
     * emptied on every bindBleService.
     */
    private final List<String> candidateAddresses = new ArrayList<String>();

    // The procedure
    private int procedureStatus = ENABLING_OTA_FUNCTION;
    /**
     * 0 until decided, 1 a single bin, 2 Lib.bin then App.bin, 3 the three-byte procedure; it also
     * names the config file importFile writes.
     */
    private int flowType = 0;
    /**
     * Set by selectFlow, so a later feature answer keeps the user's flow instead of defaulting to
     * 1 or asking again.
     */
    private boolean flowChosen = false;
    /**
     * -1 until the user chose between the OTA and the three-byte service in this procedure.
     */
    private int chosenProcedure = -1;
    /**
     * Feature bits from the Get_feature answer, tested with bitChecking for flow selection,
     * starting without disconnecting and checksum support; 0 when that answer failed.
     */
    private byte features = 0;
    private byte[] customerVersion, productVersion, firmwareVersion;
    private BluetoothGattService otaService;
    private BluetoothGattCharacteristic cmdCharacteristic, dataCharacteristic;
    private BluetoothGattCharacteristic respCharacteristic, writeCharacteristic;
    /**
     * Opcode of the command whose answer is awaited, or -1 for none; an answer to another opcode
     * becomes error 24.
     */
    private byte awaitedRequest = -1;

    // The files: slot 1 and slot 2, with 0 (valid), 1/2 (missing) or 3/4 (refused).
    private final byte[][] fileContent = new byte[3][];
    /**
     * Indexed by slot, with index 0 unused. A missing file has the slot number as status and a
     * refused one slot + 2, so the value alone tells which file is at fault: 3 means slot 1 was
     * refused.
     */
    private final int[] fileStatus = {0, 1, 2};

    // The transfer
    private boolean transferring = false;
    private boolean fastTransfer = false;
    /**
     * The bytes to send: the file without its header, or for flow 3 the whole file padded with
     * 0xFF to a multiple of 16.
     */
    private byte[] code;
    /**
     * The header's firmware version, kept to compare with the version the device reports after it
     * restarts.
     */
    private byte[] sentFirmwareVersion;
    private boolean sendingLibBin = false;
    /**
     * offset is where the packet in flight starts in code and packetLength its size;
     * onPacketAccepted advances offset by packetLength.
     */
    private int offset = 0;
    private int packetLength = 0;

    public OTA_Main(Activity activity, ServiceConnectionListener listener) {
        this.activity = activity;
        this.serviceConnectionListener = listener;
        this.bluetoothAdapter = BleUtils.getBluetoothAdapter(activity);
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Binding starts at construction, so the given listener hears onServiceConnected once the
        // service is up.
        bindBleService();
    }

    /*
     * -----------------------------------------------
     * Service binding
     * -----------------------------------------------
     */

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected()");
            bleService = ((BleService.LocalBinder) service).getService();
            bleManager = bleService.getBleManager();
            // initialize and setContext run before the listeners are attached, and
            // serviceConnected is set only after all of them, so a caller told onServiceConnected
            // finds the manager ready.
            bleManager.initialize(activity);
            bleManager.setContext(activity);
            bleService.setServiceListener(serviceListener);
            bleManager.setWriteCharacteristicListener(writeListener);
            serviceConnected = true;
            if (serviceConnectionListener != null) serviceConnectionListener.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected()");
            // bound stays true because the binding itself remains registered with the system.
            serviceConnected = false;
            if (serviceConnectionListener != null) serviceConnectionListener.onServiceDisconnected();
        }
    };

    /**
     * Binds BleService for an update screen, which starts with no candidate address and no file;
     * when it is bound already, onServiceConnected is reported again at once.
     */
    public void bindBleService() {
        // The addresses and both file slots are cleared even on the early-return path, so each new
        // update screen starts with no files.
        candidateAddresses.clear();
        forgetFile(1);
        forgetFile(2);
        // When already connected no second bind is made; the listener is told at once, so a screen
        // that calls this again still proceeds.
        if (bound && serviceConnected) {
            if (serviceConnectionListener != null) serviceConnectionListener.onServiceConnected();
            return;
        }
        bound = activity.bindService(new Intent(activity, BleService.class), connection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "bindService: " + bound);
    }

    public void unBindBleService() {
        // Does nothing unless a bind succeeded, so a second call never reaches unbindService.
        if (!bound) return;
        activity.unbindService(connection);
        bound = false;
        serviceConnected = false;
    }

    public boolean isServiceConnected() {
        return serviceConnected;
    }

    public void onDestroy() {
        // Scanning stops first, then a transfer under way is aborted while the service is still
        // bound, and only then is the binding released.
        stopScan();
        stopUpdateProcess();
        unBindBleService();
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /*
     * -----------------------------------------------
     * Scanning
     * -----------------------------------------------
     */

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanListener != null) {
                scanListener.onLeScanListener(device, rssi, scanRecord, nameOf(device, scanRecord));
            }
        }
    };

    /**
     * The complete or shortened local name of the scan record, else the device's name.
     */
    private static String nameOf(BluetoothDevice device, byte[] scanRecord) {
        // Walks the advertising structures, each a length byte, a type byte and length - 1 data
        // bytes; a zero length byte or the end of the record ends the walk.
        for (int i = 0; scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0; ) {
            int length = scanRecord[i] & 0xFF;
            int type = scanRecord[i + 1] & 0xFF;
            // Types 0x08 and 0x09 are the shortened and complete local name, and the bounds test
            // keeps the string inside the record: bytes 05 09 'A' 'B' 'C' 'D' at i = 0 give length
            // 5 and the name ABCD.
            if ((type == 0x08 || type == 0x09) && i + 1 + length <= scanRecord.length) {
                return new String(scanRecord, i + 2, length - 1);
            }
            // Skips the length byte plus length bytes, landing on the next structure's length
            // byte.
            i += length + 1;
        }
        return device.getName();
    }

    public void startScan() {
        // Does nothing while scanning, without an adapter or with Bluetooth off; scanning then
        // reflects whether the start call succeeded.
        if (scanning || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        scanning = bluetoothAdapter.startLeScan(leScanCallback);
        Log.i(TAG, "startScan: " + scanning);
    }

    public void stopScan() {
        // Only stops a scan this object started, which also means the adapter is non-null here,
        // since scanning becomes true only with an adapter.
        if (!scanning) return;
        bluetoothAdapter.stopLeScan(leScanCallback);
        scanning = false;
    }

    public boolean getScanningState() {
        return scanning;
    }

    /*
     * -----------------------------------------------
     * Listeners
     * -----------------------------------------------
     */

    public void setOTAMainScanListener(OTAMainScanListener listener) {
        scanListener = listener;
    }

    public OTAMainScanListener getOTAMainScanListener() {
        return scanListener;
    }

    public void setBleServiceListener(BleServiceListener listener) {
        bleServiceListener = listener;
    }

    public void setErrorReportListener(ErrorReportListener listener) {
        errorReportListener = listener;
    }

    public void setOTAMainProcedureListener(ProcedureListener listener) {
        procedureListener = listener;
    }

    public void setServiceConnectionListener(ServiceConnectionListener listener) {
        serviceConnectionListener = listener;
    }

    public void setTransferringDirectionListener(TransferringDirectionListener listener) {
        directionListener = listener;
    }

    public void setNotificationListener(NotificationListener listener) {
        notificationListener = listener;
    }

    private void reportError(int code, String message) {
        // Every error is logged, even when no listener is set.
        Log.w(TAG, "ErrorReport(" + code + ", " + message + ")");
        if (errorReportListener != null) errorReportListener.ErrorReport(code, message);
    }

    private void direction(int direction) {
        // Direction codes used here: 0 command sent, 1 answer received, 2 data packet sent.
        if (directionListener != null) directionListener.PacketTransferring(direction);
    }

    private void reportStatus(BluetoothGattService service) {
        if (procedureListener != null) {
            // Every status report carries flowType and procedureStatus as they stand at the call.
            procedureListener.onRemoteDeviceInformationChecked(flowType, procedureStatus, service);
        }
    }

    /*
     * -----------------------------------------------
     * Settings
     * -----------------------------------------------
     */

    public void newProcedure() {
        // Resets the decision state for a new attempt but keeps the files, features and versions
        // read before.
        procedureStatus = ENABLING_OTA_FUNCTION;
        flowType = 0;
        flowChosen = false;
        chosenProcedure = -1;
        transferring = false;
    }

    public int getFlowType() {
        return flowType;
    }

    /**
     * Returns an int flag: 1 only in UPDATE_IS_COMPLETE, else 0.
     */
    public int isUpdateComplete() {
        return procedureStatus == UPDATE_IS_COMPLETE ? 1 : 0;
    }

    public String getProcedureStatus() {
        switch (procedureStatus) {
            case DEVICE_IS_READY:
                // The transferring flag tells a ready state apart from one with a transfer under
                // way.
                return transferring ? "Status: updating" : "Status: device is ready";
            case FLOW2_DEVICE_IS_READY_FOR_BIN1:
                return transferring ? "Status: updating Lib.bin" : "Status: ready for Lib.bin";
            case FLOW2_DEVICE_IS_READY_FOR_BIN2:
                return transferring ? "Status: updating App.bin" : "Status: ready for App.bin";
            case UPDATE_IS_COMPLETE:
                return "Status: update is complete";
            default:
                return "Status: enabling OTA function";
        }
    }

    /**
     * 0 slow (each packet waits for its data response), 1 fast.
     */
    public void SpeedModeSetting(int mode) {
        // commit writes at once; startUpdate reads the mode with fast (1) as the default when
        // nothing was stored.
        prefs.edit().putInt(PREF_SPEED_MODE, mode).commit();
    }

    public void SetDecryptionKey(String hexKey) {
        // The key is stored as hex text and read by importFile, so it applies only to files
        // imported after it is set.
        prefs.edit().putString(PREF_DECRYPTION_KEY, hexKey).commit();
    }

    public void DeleteDecryptionKey() {
        prefs.edit().remove(PREF_DECRYPTION_KEY).commit();
    }

    public void enableFlowSelection(boolean enable) {
        enableFlowSelection = enable;
    }

    public boolean getEnableFlowSelection() {
        return enableFlowSelection;
    }

    /**
     * One-way: once set, every device-information request starts with the public address.
     */
    public void enableToKeepPublicAddress() {
        keepPublicAddress = true;
    }

    public List<String> getCandidateAddresses() {
        // The field itself is returned, so callers see it change as address answers arrive.
        return candidateAddresses;
    }

    /*
     * -----------------------------------------------
     * Files
     * -----------------------------------------------
     */

    /**
     * Reads the file into slot 1 or 2 and remembers its path in FLOW<flow>_fc<slot>.config.
     */
    public void importFile(File file, int slot) {
        Log.i(TAG, "importFile(" + file.getPath() + ", " + slot + ")");
        try {
            // The config file is written before the read, even when the read later fails; its name
            // uses flowType as it stands, so a flow 2 import into slot 1 writes FLOW2_fc1.config.
            FileWriter config = new FileWriter(new File(activity.getExternalFilesDir(null), "FLOW" + flowType + "_fc" + slot + ".config"));
            config.write(file.getPath() + "\n");
            config.close();
        } catch (Exception e) {
            Log.w(TAG, "The file choice cannot be remembered: " + e);
        }
        // The slot is emptied first, so any return below leaves it missing or refused, never
        // holding the old file.
        forgetFile(slot);
        byte[] content;
        try {
            FileInputStream input = new FileInputStream(file);
            content = new byte[(int) file.length()];
            // Loops because a single read may return fewer bytes than asked.
            int read = 0;
            while (read < content.length) read += input.read(content, read, content.length - read);
            input.close();
        } catch (Exception e) {
            Log.w(TAG, "The file cannot be read: " + e);
            return;
        }
        String key = prefs.getString(PREF_DECRYPTION_KEY, null);
        // With a stored key the file must be a whole number of 16-byte blocks, or it is refused;
        // the decrypted bytes then replace the file for every later check.
        if (key != null) {
            content = content.length % 16 == 0 ? AESFunc.decryptAES128(content, Utils.hexStringToByteArray(key)) : null;
        }
        // Flow 3 files have no header, so only the other flows check it.
        if (content != null && flowType != 3) {
            if (content.length < HEADER_LENGTH) {
                reportError(11, "The file has no header.");
                content = null;
            } else {
                // Bytes 12 to 15 hold the code length, low byte first: 00 10 00 00 means 4096,
                // valid only for a 4112-byte file.
                long codeLength = (content[12] & 0xFFL) | (content[13] & 0xFFL) << 8 | (content[14] & 0xFFL) << 16 | (content[15] & 0xFFL) << 24;
                // The length must be nonzero, a multiple of 4 and exactly the number of bytes
                // after the header.
                if (codeLength == 0 || codeLength != content.length - HEADER_LENGTH || codeLength % 4 != 0) {
                    reportError(10, "The code size in the file is wrong.");
                    content = null;
                }
            }
        }
        fileContent[slot] = content;
        // Any refusal, by decryption, header or length, gives slot + 2: 3 for slot 1, 4 for slot
        // 2.
        fileStatus[slot] = content == null ? slot + 2 : 0;
    }

    /**
     * Leaves the slot with no file: status 1 or 2, missing.
     */
    private void forgetFile(int slot) {
        fileContent[slot] = null;
        fileStatus[slot] = slot;
    }

    /**
     * 0 when the files the flow needs are good. Flows 1 and 3: slot 1's status. Flow 2: 1 or 3 for
     * slot 1 (Lib.bin), else 2 or 4 for slot 2 (App.bin).
     */
    public int isTheImportedFileValid() {
        // For flow 2, statuses 0 and 4 give 4, while 3 and 2 give 3.
        if (fileStatus[1] != 0 || flowType != 2) return fileStatus[1];
        return fileStatus[2];
    }

    /*
     * -----------------------------------------------
     * The procedure after service discovery
     * -----------------------------------------------
     */

    private BluetoothGattService threeByteService;

    private void checkServices(BluetoothGatt gatt) {
        otaService = gatt.getService(UUID_OTA);
        // The three-byte service UUID comes from UuidManager's current setting, read again at each
        // discovery.
        threeByteService = gatt.getService(new UuidManager(activity).get().getUUID_UPDATE_CODE_SERVICE());
        if (otaService != null && threeByteService != null) {
            // With both services present the user is asked once; later discoveries in the same
            // procedure reuse the choice until newProcedure resets it.
            if (chosenProcedure < 0) {
                if (procedureListener != null) procedureListener.onOTAModeChoosing();
            } else {
                ProcedureChoose(chosenProcedure);
            }
        } else if (otaService != null) {
            startOTAProcedure();
        } else if (threeByteService != null) {
            startThreeByteProcedure();
        } else {
            reportError(3, "No update service was found.");
        }
    }

    /**
     * 0 runs the OTA procedure, 1 the three-byte procedure.
     */
    public void ProcedureChoose(int procedure) {
        chosenProcedure = procedure;
        if (procedure == 0) {
            startOTAProcedure();
        } else {
            startThreeByteProcedure();
        }
    }

    private void startThreeByteProcedure() {
        // flowType 3 is set before the checks, so even a failed setup leaves the three-byte flow
        // selected.
        flowType = 3;
        Uuid uuid = new UuidManager(activity).get();
        if (threeByteService == null) {
            reportError(3, "Service not found.");
            return;
        }
        respCharacteristic = threeByteService.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
        if (respCharacteristic == null) {
            reportError(4, "Response characteristic not found.");
            return;
        }
        // The response characteristic must support indications and the write one some kind of
        // write, or the procedure stops with code 5 or 7.
        if ((respCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            reportError(5, "The response characteristic cannot indicate.");
            return;
        }
        writeCharacteristic = threeByteService.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
        if (writeCharacteristic == null) {
            reportError(6, "Write characteristic not found.");
            return;
        }
        if ((writeCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            reportError(7, "The write characteristic is not writable.");
            return;
        }
        // The callback ignores its status: the device counts as ready, and the status is reported
        // only when an OTA service is also present, otherwise error 12 asks for a file.
        bleManager.indicateCharacteristic(respCharacteristic, true, new CallBack() {
            @Override
            public void callBack(BluetoothGattDescriptor descriptor, int status) {
                procedureStatus = DEVICE_IS_READY;
                if (otaService != null) {
                    reportStatus(otaService);
                } else {
                    reportError(12, "Please select a file");
                }
            }
        });
    }

    private void startOTAProcedure() {
        // Notifications are enabled in order, OTA_CMD then OTA_DATA, each from the previous one's
        // callback, and Get_feature is sent only after both.
        cmdCharacteristic = otaService.getCharacteristic(UUID_OTA_CMD);
        dataCharacteristic = otaService.getCharacteristic(UUID_OTA_DATA);
        // A false return from notifyCharacteristic is reported as a missing configuration
        // descriptor, error 2 for OTA_CMD and 1 for OTA_DATA.
        boolean cmdNotifying = cmdCharacteristic != null && bleManager.notifyCharacteristic(cmdCharacteristic, true, new CallBack() {
            @Override
            public void callBack(BluetoothGattDescriptor descriptor, int status) {
                boolean dataNotifying = dataCharacteristic != null && bleManager.notifyCharacteristic(dataCharacteristic, true, new CallBack() {
                    @Override
                    public void callBack(BluetoothGattDescriptor descriptor, int status) {
                        sendCommand(FlowControlCommands.Get_feature());
                    }
                });
                if (!dataNotifying) reportError(1, "OTA_DATA has no configuration descriptor.");
            }
        });
        if (!cmdNotifying) reportError(2, "OTA_CMD has no configuration descriptor.");
    }

    /**
     * 1 one bin, 2 Lib.bin then App.bin; the answer to FeatureSupported(FEATURE_TYPE_FLOW_SELECT).
     */
    public void selectFlow(int flow) {
        // flowChosen keeps this choice through later feature answers; the device-information chain
        // restarts from here.
        flowType = flow;
        flowChosen = true;
        requestDeviceInformation();
    }

    private void requestDeviceInformation() {
        // The chain: optional public address, then customer, product and firmware versions, each
        // command sent from the previous answer.
        sendCommand(keepPublicAddress ? FlowControlCommands.Request_Public_Address() : FlowControlCommands.Request_Customer_Version());
    }

    /**
     * Sends the Update_Procedure_Start or reports the status as it stands, once the device's
     * versions are known.
     */
    private void onDeviceInformationChecked() {
        switch (procedureStatus) {
            case ENABLING_OTA_FUNCTION:
                reportStatus(otaService);
                // The first check only reports the status and starts the procedure; the status
                // changes when the start answer comes back.
                sendCommand(FlowControlCommands.Update_Procedure_Start());
                break;
            case UPDATE_IS_COMPLETE:
                // Arrays.equals is false when only one side is null, so a firmware answer without
                // parameters counts as a mismatch.
                boolean match = Arrays.equals(firmwareVersion, sentFirmwareVersion);
                reportStatus(otaService);
                if (procedureListener != null) procedureListener.onProcedureFinished(match);
                if (!match) reportError(23, "The firmware version does not match the file's.");
                // Update_Procedure_End is sent whether or not the versions matched; its answer
                // calls onProcedureEnd.
                sendCommand(FlowControlCommands.Update_Procedure_End());
                break;
            default:
                reportStatus(otaService);
        }
    }

    public void reOTARequest() {
        sendCommand(FlowControlCommands.Flow2_Procedure_Change());
    }

    private void sendCommand(byte[] frame) {
        // The first frame byte is the opcode; remembering it lets onCommandAnswer reject an answer
        // to a different command, and a new command replaces the one awaited.
        awaitedRequest = frame[0];
        direction(0);
        cmdCharacteristic.setValue(frame);
        bleManager.writeCharacteristic(cmdCharacteristic, writeCallback);
    }

    /**
     * Every write's acknowledgement: a refused authorization stops the procedure; in fast mode an
     * acknowledged data packet is followed by the next one.
     */
    private final CCallBack writeCallback = new CCallBack() {
        @Override
        public void callBack(BluetoothGattCharacteristic characteristic, int status) {
            // Checked on every write, command or data, before anything else.
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION) {
                stopTransfer();
                reportError(39, "Insufficient authorization.");
                return;
            }
            // Only data packets advance the fast chain; command writes and slow-mode writes wait
            // for a notification instead.
            if (transferring && fastTransfer && characteristic == dataCharacteristic) {
                // After BleManager has cleared this write's stall watch, so the next one is watched.
                handler.post(nextFastPacket);
            }
        }
    };

    private final Runnable nextFastPacket = new Runnable() {
        @Override
        public void run() {
            // Rechecked at run time because a stop or mode change may come between the post and
            // the run.
            if (transferring && fastTransfer) onPacketAccepted();
        }
    };

    private static String hex(byte value) {
        return String.format("%02X", value);
    }

    /**
     * An answer on OTA_CMD.
     */
    private void onCommandAnswer(byte[] value) {
        direction(1);
        ResponseCheckInfo info = FlowControlCommands.ResponseCheck(value);
        // ResponseCheck gives null for a frame that is not an answer; such a frame is logged and
        // otherwise ignored.
        if (info == null) {
            Log.w(TAG, "Not an answer: " + Utils.byteArray2String(value));
            return;
        }
        // An answer must be to the last command sent; otherwise error 24 carries its opcode as two
        // hex digits, such as 0A.
        if (info.RequestCode != awaitedRequest) {
            reportError(24, hex(info.RequestCode));
            return;
        }
        // Cleared before dispatch, so a repeated copy of this answer is then reported as error 24.
        awaitedRequest = -1;
        // These two results end handling for any opcode before the switch; only the first one
        // stops a transfer.
        if (info.Result == FlowControlCommands.CMD_TERMINATE_PROCEDURE_UNSUCCESSFULLY) {
            stopTransfer();
            reportError(18, "The device ended the procedure unsuccessfully.");
            return;
        }
        if (info.Result == FlowControlCommands.CMD_NO_VERSION_VALUE_FOUND) {
            reportError(19, "The device has no version value.");
            return;
        }
        boolean success = info.Result == FlowControlCommands.CMD_SUCCESS;
        switch (info.RequestCode) {
            case FlowControlCommands.OPCODE_GET_FEATURE:
                // The first parameter byte holds the feature bits; a failed answer or no
                // parameters means none.
                features = success && info.Parameter != null ? info.Parameter[0] : 0;
                // The user is asked for a flow only when the device supports selection, selection
                // is enabled and no flow was chosen; otherwise flow 1 is assumed unless one was
                // chosen.
                if (FlowControlCommands.bitChecking(features, FlowControlCommands.FEATURE_FLOW_SELECT)
                        && enableFlowSelection && !flowChosen) {
                    if (procedureListener != null) procedureListener.FeatureSupported(FEATURE_TYPE_FLOW_SELECT);
                } else {
                    if (!flowChosen) flowType = 1;
                    requestDeviceInformation();
                }
                break;
            case FlowControlCommands.OPCODE_REQUEST_PUBLIC_ADDRESS:
                // Six address bytes become two candidates, 0A:0B:0C:0D:0E:0F and 0A0B0C0D0E0F, in
                // the order received and without duplicates; the chain goes on even when the
                // answer failed.
                if (success && info.Parameter != null && info.Parameter.length == 6) {
                    StringBuilder colons = new StringBuilder();
                    StringBuilder plain = new StringBuilder();
                    for (byte b : info.Parameter) {
                        if (colons.length() > 0) colons.append(':');
                        colons.append(hex(b));
                        plain.append(hex(b));
                    }
                    for (String address : new String[]{colons.toString(), plain.toString()}) {
                        if (!candidateAddresses.contains(address)) candidateAddresses.add(address);
                    }
                }
                sendCommand(FlowControlCommands.Request_Customer_Version());
                break;
            case FlowControlCommands.OPCODE_REQUEST_CUSTOMER_VERSION:
                // Version parameters are kept as received, possibly null, and compared later with
                // header bytes 0-3 and 4-7 in startUpdate.
                customerVersion = info.Parameter;
                sendCommand(FlowControlCommands.Request_Product_Version());
                break;
            case FlowControlCommands.OPCODE_REQUEST_PRODUCT_VERSION:
                productVersion = info.Parameter;
                sendCommand(FlowControlCommands.Request_Firmware_Version());
                break;
            case FlowControlCommands.OPCODE_REQUEST_FIRMWARE_VERSION:
                firmwareVersion = info.Parameter;
                onDeviceInformationChecked();
                break;
            case FlowControlCommands.OPCODE_UPDATE_PROCEDURE_START:
                if (success) {
                    // Flow 2 starts with Lib.bin, any other flow with its single bin.
                    procedureStatus = flowType == 2 ? FLOW2_DEVICE_IS_READY_FOR_BIN1 : DEVICE_IS_READY;
                    // Otherwise the device restarts and the status is reported on reconnection.
                    if (FlowControlCommands.bitChecking(features, FlowControlCommands.FEATURE_START_WITHOUT_DISCONNECT)) {
                        reportStatus(otaService);
                    }
                } else if (info.Result == FlowControlCommands.CMD_PROCEDURE_NOT_COMPLETE) {
                    // For flow 2 this result means Lib.bin is in and App.bin is due.
                    if (flowType == 2) {
                        procedureStatus = FLOW2_DEVICE_IS_READY_FOR_BIN2;
                        reportStatus(otaService);
                    } else {
                        reportError(20, "The device reports the procedure is not complete.");
                    }
                }
                break;
            case FlowControlCommands.OPCODE_REQUEST_RE_OTA:
                if (success) {
                    procedureStatus = FLOW2_DEVICE_IS_READY_FOR_BIN1;
                    reportStatus(otaService);
                } else if (info.Result == FlowControlCommands.CMD_OPCODE_NOT_SUPPORTED) {
                    reportError(28, "Re-OTA is not supported by the device.");
                }
                break;
            case FlowControlCommands.OPCODE_REQUEST_HIGH_SPEED_SUPPORT_OR_NOT:
                // On success one more command goes before the first packet; on failure slow mode
                // starts with the first packet.
                if (success) {
                    sendCommand(FlowControlCommands.Request_Notification_Disable());
                } else {
                    fastTransfer = false;
                    sendPacket();
                }
                break;
            case FlowControlCommands.OPCODE_REQUEST_DATA_ERROR_ENABLE:
                // Fast mode only if the device accepted; either way the first packet goes now.
                fastTransfer = success;
                sendPacket();
                break;
            case FlowControlCommands.OPCODE_WRITE_CHECKSUM:
                // A matching checksum leads to Update_Procedure_Finish, a checksum error stops the
                // transfer, and any other result does nothing.
                if (success) {
                    sendCommand(FlowControlCommands.Update_Procedure_Finish());
                } else if (info.Result == FlowControlCommands.CMD_CHECKSUM_ERROR) {
                    stopTransfer();
                    reportError(27, "The checksum did not match.");
                }
                break;
            case FlowControlCommands.OPCODE_UPDATE_PROCEDURE_FINISH:
                stopTransfer();
                // The transfer stops whatever the result; on success the status waits for App.bin
                // after Lib.bin or is complete after any other bin, and after reconnection the
                // version chain reaches onDeviceInformationChecked with it.
                if (success) {
                    // The device restarts with its new code.
                    procedureStatus = sendingLibBin ? FLOW2_DEVICE_IS_READY_FOR_BIN2 : UPDATE_IS_COMPLETE;
                }
                break;
            case FlowControlCommands.OPCODE_UPDATE_PROCEDURE_END:
                if (procedureListener != null) procedureListener.onProcedureEnd();
                break;
            default:
                // Answers to any other opcode are only logged.
                Log.i(TAG, "Answer to " + hex(info.RequestCode) + ": " + hex(info.Result));
        }
    }

    /*
     * -----------------------------------------------
     * The transfer
     * -----------------------------------------------
     */

    /**
     * Starts sending the file the device is ready for. False, changing nothing, unless the link is
     * up, the device is ready and the file is valid.
     */
    public boolean startUpdate() {
        if (bleManager == null || bleManager.getConnectionState() != BleManager.STATE_CONNECTED || transferring) {
            return false;
        }
        // Flow 2 sends slot 2 once the device waits for App.bin; every other case sends slot 1.
        int slot = procedureStatus == FLOW2_DEVICE_IS_READY_FOR_BIN2 ? 2 : 1;
        // Flow 2 accepts either of its ready states, other flows only DEVICE_IS_READY, which the
        // three-byte setup also sets.
        boolean ready = flowType == 2
                ? procedureStatus == FLOW2_DEVICE_IS_READY_FOR_BIN1 || procedureStatus == FLOW2_DEVICE_IS_READY_FOR_BIN2
                : procedureStatus == DEVICE_IS_READY;
        if (!ready || fileStatus[slot] != 0) return false;
        byte[] content = fileContent[slot];
        if (flowType == 3) {
            // Rounds up to whole packets and pads with 0xFF: a 100-byte file becomes 112 bytes, 12
            // of them padding.
            code = Arrays.copyOf(content, (content.length + PACKET_LENGTH - 1) / PACKET_LENGTH * PACKET_LENGTH);
            Arrays.fill(code, content.length, code.length, (byte) 0xFF);
        } else {
            // Header bytes 0-3 and 4-7 must equal the customer and product versions the device
            // reported.
            if (!Arrays.equals(Arrays.copyOfRange(content, 0, 4), customerVersion)) {
                reportError(21, "The file's customer version does not match the device.");
                return false;
            }
            if (!Arrays.equals(Arrays.copyOfRange(content, 4, 8), productVersion)) {
                reportError(22, "The file's product version does not match the device.");
                return false;
            }
            sentFirmwareVersion = Arrays.copyOfRange(content, 8, 12);
            // Only the bytes after the header are sent, which the length check in importFile makes
            // a multiple of 4.
            code = Arrays.copyOfRange(content, HEADER_LENGTH, content.length);
        }
        sendingLibBin = flowType == 2 && slot == 1;
        offset = 0;
        packetLength = 0;
        transferring = true;
        // fastTransfer starts false and is set only by the device's answers, so slow mode holds
        // until the device agrees.
        fastTransfer = false;
        if (procedureListener != null) procedureListener.onProgressInit(code.length);
        // The stall checker runs once a second from here until stopTransfer removes it.
        handler.postDelayed(speedModeChecker, 1000);
        if (flowType == 3) {
            sendThreeByte(FlowControlCommands.Update_Code_Start_Request_Command_3Bytes());
        } else if (prefs.getInt(PREF_SPEED_MODE, 1) == 1) {
            sendCommand(FlowControlCommands.Request_High_Speed_Structure());
        } else {
            sendPacket();
        }
        return true;
    }

    private void sendPacket() {
        // The last packet may be short: 100 code bytes give 16-byte packets at offsets 0 to 80 and
        // one of 4 bytes at 96.
        packetLength = Math.min(PACKET_LENGTH, code.length - offset);
        // The offset goes out as a three-byte big-endian address: offset 4096 gives 00 10 00.
        byte[] address = {(byte) (offset >> 16), (byte) (offset >> 8), (byte) offset};
        byte[] data = Arrays.copyOfRange(code, offset, offset + packetLength);
        direction(2);
        dataCharacteristic.setValue(FlowControlCommands.Data_Request(address, new byte[]{(byte) packetLength}, data));
        bleManager.writeCharacteristic(dataCharacteristic, writeCallback);
    }

    private void onPacketAccepted() {
        // Advances by the accepted length only, so after the last short packet offset equals
        // code.length exactly.
        offset += packetLength;
        progress();
        if (offset < code.length) {
            sendPacket();
        } else if (FlowControlCommands.bitChecking(features, FlowControlCommands.FEATURE_CHECKSUM)) {
            sendCommand(FlowControlCommands.Write_ChecksumAttachParameter(code, 0, code.length));
        } else {
            sendCommand(FlowControlCommands.Update_Procedure_Finish());
        }
    }

    private void progress() {
        if (procedureListener != null) procedureListener.onProgressUpdate(offset, code.length);
        if (notificationListener != null) {
            // Integer percentage padded to two digits: 40 of 112 bytes gives 35%.
            notificationListener.SetProgress(String.format("%02d%%", offset * 100 / code.length));
        }
    }

    /**
     * A data response on OTA_DATA: only errors arrive in fast mode.
     */
    private void onDataAnswer(byte[] value) {
        // Data answers outside a transfer are ignored.
        if (!transferring) return;
        if (value.length != 4) {
            stopTransfer();
            reportError(14, "The data response has a wrong length.");
            return;
        }
        // The fourth byte holds the result code.
        switch (value[3]) {
            case FlowControlCommands.CMD_SUCCESS:
                // In slow mode this answer sends the next packet; in fast mode writeCallback
                // already has, so success is ignored.
                if (!fastTransfer) onPacketAccepted();
                break;
            case FlowControlCommands.DATA_START_ADDRESS_MISMATCH:
                stopTransfer();
                reportError(16, "Start address mismatch.");
                break;
            case FlowControlCommands.DATA_UNKNOWN_DATA_FORMAT:
                stopTransfer();
                reportError(17, "Unknown data format.");
                break;
            default:
                Log.w(TAG, "Unknown data response: " + Utils.byteArray2String(value));
        }
    }

    private void sendThreeByte(byte[] frame) {
        // A frame starting with 0xFA counts as data for the direction display, any other as a
        // command.
        direction(frame[0] == (byte) 0xFA ? 2 : 0);
        writeCharacteristic.setValue(frame);
        bleManager.writeCharacteristic(writeCharacteristic, writeCallback);
    }

    private byte[] threeBytePacket;

    private void sendThreeBytePacket() {
        // code is padded to whole packets, so the 16-byte slice never runs past its end.
        byte[] data = Arrays.copyOfRange(code, offset, offset + PACKET_LENGTH);
        // The packet number is offset / 16 in unpadded lowercase hex: offset 176 gives b.
        String packetNumber = Integer.toHexString(offset / PACKET_LENGTH);
        // The expected echo is built before sending, so the answer can be compared byte for byte.
        threeBytePacket = FlowControlCommands.Send_Update_Code_Data_Response_3Bytes(packetNumber, data);
        sendThreeByte(FlowControlCommands.Send_Update_Code_Data_Request_3Bytes(packetNumber, data));
    }

    /**
     * An indication on the three-byte response characteristic.
     */
    private void onThreeByteAnswer(byte[] value) {
        if (!transferring) return;
        direction(1);
        // Three kinds of indication: the start answer sends the packet at the current offset, an
        // echo equal to the expected one advances a packet, and anything else must be an end
        // answer.
        if (Arrays.equals(value, FlowControlCommands.Update_Code_Start_Response_Command_3Bytes())) {
            sendThreeBytePacket();
        } else if (threeBytePacket != null && Arrays.equals(value, threeBytePacket)) {
            offset += PACKET_LENGTH;
            progress();
            if (offset < code.length) {
                sendThreeBytePacket();
            } else {
                threeBytePacket = null;
                sendThreeByte(FlowControlCommands.Update_Code_End_Request_Command_3Bytes());
            }
        } else {
            boolean success = Arrays.equals(value, FlowControlCommands.Update_Code_End_Response_Command_Success_3Bytes());
            // A frame that is neither end answer is reported as error 24, and the transfer keeps
            // waiting.
            if (!success && !Arrays.equals(value, FlowControlCommands.Update_Code_End_Response_Command_Fail_3Bytes())) {
                reportError(24, Utils.byteArray2String(value));
                return;
            }
            stopTransfer();
            // Only a success end answer marks the update complete; both end answers report
            // finished and ended.
            if (success) procedureStatus = UPDATE_IS_COMPLETE;
            if (procedureListener != null) {
                procedureListener.onProcedureFinished(success);
                procedureListener.onProcedureEnd();
            }
        }
    }

    private void stopTransfer() {
        // Clears the transfer state and the stall checker but sends nothing; stopUpdateProcess
        // adds the abort command.
        transferring = false;
        threeBytePacket = null;
        handler.removeCallbacks(speedModeChecker);
    }

    /**
     * Stops a transfer under way, with Update_Procedure_Abort, and every timer.
     */
    public void stopUpdateProcess() {
        // stopTransfer runs in every case; the abort frame is sent only for a transfer under way
        // in an OTA flow on a live link.
        if (transferring && flowType != 3 && bleManager.getConnectionState() == BleManager.STATE_CONNECTED) {
            stopTransfer();
            sendCommand(FlowControlCommands.Update_Procedure_Abort());
        }
        stopTransfer();
    }

    /**
     * Counts the seconds a fast-mode write stays unacknowledged; at the limit, slow mode is
     * suggested with report 13.
     */
    private final Runnable speedModeChecker = new Runnable() {
        @Override
        public void run() {
            // The counter rises only while a write is pending in fast mode; testing with ==
            // reports once per count run.
            if (speedModeCheckingStart && fastTransfer && ++speedModeCheckingCounter == SPEED_MODE_STALL_SECONDS) {
                reportError(13, "Writes are not acknowledged: use slow mode.");
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Frames the device may send at any time: a severe error or an abort alert.
     */
    private boolean onDeviceAlert(byte[] value) {
        // Severe-error frames carry the error kind in byte 2; kinds 0 to 4 map to the names below
        // and to reports 29 to 33.
        if (value[0] == FlowControlCommands.OPCODE_PERIPHERAL_SEVERE_ERROR && value.length >= 3) {
            stopTransfer();
            String[] names = {"battery critically low", "start address mismatch",
                    "unknown writing data format or missing address", "flash write failure",
                    "failed to send indication"};
            int code = value[2];
            // Any other byte value gives the name unknown and is still reported as 29 plus its
            // value.
            String name = code >= 0 && code < names.length ? names[code] : "unknown";
            reportError(29 + code, "Severe error of the device: " + name + ".");
            return true;
        }
        if (Arrays.equals(value, FlowControlCommands.Request_Abort_Alert())) {
            // The status stays the ready one the transfer started from.
            stopTransfer();
            reportError(15, "The device aborted the update.");
            return true;
        }
        return false;
    }

    /*
     * -----------------------------------------------
     * Bluetooth events
     * -----------------------------------------------
     */

    private final BleServiceListener serviceListener = new BleServiceListener() {
        @Override
        public void onConnected() {
            if (bleServiceListener != null) bleServiceListener.onConnected();
        }

        @Override
        public void onDisconnected(int errorCode) {
            // A lost link ends any transfer and forgets the awaited opcode, so nothing stale is
            // carried across a reconnection.
            stopTransfer();
            awaitedRequest = -1;
            if (bleServiceListener != null) bleServiceListener.onDisconnected(errorCode);
        }

        @Override
        public void onServiceDiscovered(BluetoothGatt gatt, int status) {
            if (bleServiceListener != null) bleServiceListener.onServiceDiscovered(gatt, status);
            // The caller hears of the discovery before the procedure continues, and checkServices
            // runs on every discovery, including those after the device restarts.
            checkServices(gatt);
        }

        @Override
        public void onDataAvailable(String serviceUUid, String characteristicUUid, String data, byte[] values) {
            // Alerts are checked first on every characteristic and never reach the answer
            // handlers; the caller's listener still gets every frame.
            if (values != null && values.length > 0 && !onDeviceAlert(values)) {
                if (UUID_OTA_CMD.toString().equals(characteristicUUid)) {
                    onCommandAnswer(values);
                } else if (UUID_OTA_DATA.toString().equals(characteristicUUid)) {
                    onDataAnswer(values);
                } else if (respCharacteristic != null && respCharacteristic.getUuid().toString().equals(characteristicUUid)) {
                    onThreeByteAnswer(values);
                }
            }
            if (bleServiceListener != null) bleServiceListener.onDataAvailable(serviceUUid, characteristicUUid, data, values);
        }
    };

    private final BleManager.WriteCharacteristicListener writeListener = new BleManager.WriteCharacteristicListener() {
        // Write-level events from BleManager are only logged; the procedure advances from
        // notifications and the write callbacks instead.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "Notified: " + characteristic.getUuid());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "Read: " + characteristic.getUuid() + ", status " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "Written: " + characteristic.getUuid());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "Descriptor read: " + descriptor.getUuid() + ", status " + status);
        }
    };
}
