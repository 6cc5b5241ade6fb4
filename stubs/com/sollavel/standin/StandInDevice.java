/*
 * A plain stand-in for the Bluetooth LE device being updated. No such device exists under
 * Robolectric, so this one plays it through Robolectric's Bluetooth shadows: it advertises to the
 * adapter's LE scan callbacks, completes the connections the app asks for, offers the OTA service
 * and/or the three-byte service, and answers each frame of the update exchange from its own state.
 * Every answer is posted to the main looper, as a real link delivers it later. The first four bytes
 * of the code it receives are taken as the new firmware's version.
 */
package com.sollavel.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.talnevik.ota_library.OTA.FlowControlCommands;
import com.talnevik.ota_library.OTA.Uuid;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInDevice {
    public static final UUID OTA_SERVICE = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL = 300;
    private static final long RESTART_TIME = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final String name;
    private final boolean offersOta, offersThreeByte;
    private String address;
    /** The address it was made with; it keeps it as its public address. */
    private final String publicAddress;
    private BluetoothDevice device;
    private String advertisedName;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic cmd, data, resp, write;
    private boolean advertising = false;
    /**
     * Every advertisement it sends reports this one fixed signal strength, unlike a real radio
     * link, whose RSSI changes from one reading to the next with distance and interference.
     */
    private int rssi = -50;

    // What it says of itself; its creator may change each.
    public byte features = 0x01;
    public byte[] customerVersion = {0x00, 0x00, 0x00, 0x01};
    public byte[] productVersion = {0x00, 0x00, 0x00, 0x02};
    public byte[] firmwareVersion = {0x00, 0x00, 0x00, 0x03};
    public boolean highSpeed = true;
    public boolean reOta = true;
    /** Receives Lib.bin and App.bin in turn, as the two-file flow asks. */
    public boolean twoBins = false;
    /** Advertises under this address after a restart, with its public address after '_' in its name. */
    public String addressAfterRestart;

    // Error paths its creator can ask for.
    private final Map<Byte, Byte> commandResults = new HashMap<Byte, Byte>();
    private int failingPacket = -1;
    private byte failingPacketResult;
    /** In fast mode, the data packets from this number (from 0) on are never acknowledged. */
    public int stallDataWritesFrom = -1;
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    public boolean threeByteEndFails = false;

    // Its update state.
    /** Lib.bin is in; it waits for App.bin. */
    public boolean libReceived = false;
    private boolean fastMode = false;
    private ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int packets = 0;
    public int restarts = 0;

    public StandInDevice(BluetoothAdapter adapter, String address, String name, boolean offersOta, boolean offersThreeByte) {
        this.adapter = adapter;
        this.name = name;
        this.offersOta = offersOta;
        this.offersThreeByte = offersThreeByte;
        this.publicAddress = address;
        useAddress(address, name);
    }

    private void useAddress(String newAddress, String newName) {
        address = newAddress;
        advertisedName = newName;
        device = adapter.getRemoteDevice(newAddress);
        shadowOf(device).setName(newName);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Answers the request with this opcode with the given result, once. */
    public void answerCommandWith(byte opcode, byte result) {
        commandResults.put(opcode, result);
    }

    /** Answers the data packet with this number (from 0) with the given result. */
    public void failPacket(int number, byte result) {
        failingPacket = number;
        failingPacketResult = result;
    }

    /*
     * Advertising
     */

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!advertising) return;
            if (adapter.isEnabled()) {
                byte[] record = scanRecord(advertisedName);
                for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                    callback.onLeScan(device, rssi, record);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    private static byte[] scanRecord(String name) {
        byte[] text = name.getBytes();
        byte[] record = new byte[31];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        int length = Math.min(text.length, record.length - 5);
        record[3] = (byte) (length + 1);
        record[4] = 0x09;
        System.arraycopy(text, 0, record, 5, length);
        return record;
    }

    public void startAdvertising() {
        if (advertising) return;
        advertising = true;
        handler.post(advertise);
    }

    public void stopAdvertising() {
        advertising = false;
        handler.removeCallbacks(advertise);
    }

    /*
     * The link
     */

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        gatt = newGatt;
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.setGattCallback(link);
        stopAdvertising();
        handler.post(() -> shadow.notifyConnection(address));
    }

    private BluetoothGattService[] services() {
        BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = characteristic(ota, OTA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        cmd = characteristic(ota, OTA_CMD, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        Uuid uuid = new Uuid();
        BluetoothGattService threeByte = new BluetoothGattService(uuid.getUUID_UPDATE_CODE_SERVICE(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        resp = characteristic(threeByte, uuid.getUUID_RESP_INDICATION_CHARACTERISTIC(), BluetoothGattCharacteristic.PROPERTY_INDICATE);
        write = characteristic(threeByte, uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC(), BluetoothGattCharacteristic.PROPERTY_WRITE);
        if (offersOta && offersThreeByte) return new BluetoothGattService[]{ota, threeByte};
        return new BluetoothGattService[]{offersOta ? ota : threeByte};
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Drops the link and, after a while, advertises again. */
    public void restart() {
        restarts++;
        final BluetoothGatt old = gatt;
        gatt = null;
        fastMode = false;
        if (old != null) handler.post(() -> shadowOf(old).notifyDisconnection(address));
        handler.postDelayed(() -> {
            if (addressAfterRestart != null) {
                useAddress(addressAfterRestart, name + "_" + publicAddress.replace(":", ""));
            }
            startAdvertising();
        }, RESTART_TIME);
    }


    /** Sends a frame on a characteristic, as a notification or an indication. */
    private void notifyApp(final BluetoothGattCharacteristic characteristic, final byte[] frame) {
        final BluetoothGatt current = gatt;
        handler.post(() -> {
            if (gatt != current || current == null) return;
            characteristic.setValue(frame);
            app.onCharacteristicChanged(current, characteristic);
        });
    }

    /** Sends a frame of its own on OTA_CMD: a severe error, an abort alert or any answer. */
    public void sendCommandFrame(byte[] frame) {
        notifyApp(cmd, frame);
    }

    /** Passes each GATT callback to the app later, and hears each write. */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && g == gatt) {
                // The app dropped the link: advertise again.
                gatt = null;
                fastMode = false;
                startAdvertising();
            }
            // This stub delivers every callback to the app on the main looper, one handler turn
            // after the event. On Android, BluetoothGattCallback methods are normally called on a
            // Binder thread unless connectGatt was given a Handler.
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] frame = characteristic.getValue().clone();
            boolean stalled = stallDataWritesFrom >= 0 && packets >= stallDataWritesFrom && characteristic == data && fastMode;
            if (!stalled) {
                handler.post(() -> app.onCharacteristicWrite(g, characteristic, writeStatus));
            }
            if (writeStatus != BluetoothGatt.GATT_SUCCESS) return;
            if (characteristic == cmd) {
                onCommand(frame);
            } else if (characteristic == data) {
                onData(frame);
            } else if (characteristic == write) {
                onThreeByte(frame);
            }
        }
    };

    /*
     * The exchange
     */

    private static byte[] answer(byte opcode, byte result, byte[] parameter) {
        byte[] frame = new byte[4 + parameter.length];
        frame[0] = FlowControlCommands.OPCODE_RESPONSE;
        frame[1] = (byte) (2 + parameter.length);
        frame[2] = opcode;
        frame[3] = result;
        System.arraycopy(parameter, 0, frame, 4, parameter.length);
        return frame;
    }

    private void onCommand(byte[] frame) {
        byte opcode = frame[0];
        Byte forced = commandResults.remove(opcode);
        if (forced != null) {
            notifyApp(cmd, answer(opcode, forced, new byte[0]));
            return;
        }
        byte[] parameter = new byte[0];
        byte result = FlowControlCommands.CMD_SUCCESS;
        boolean restartAfter = false;
        switch (opcode) {
            case FlowControlCommands.OPCODE_GET_FEATURE:
                parameter = new byte[]{features};
                break;
            case FlowControlCommands.OPCODE_REQUEST_PUBLIC_ADDRESS:
                parameter = publicAddressBytes();
                break;
            case FlowControlCommands.OPCODE_REQUEST_CUSTOMER_VERSION:
                parameter = customerVersion;
                break;
            case FlowControlCommands.OPCODE_REQUEST_PRODUCT_VERSION:
                parameter = productVersion;
                break;
            case FlowControlCommands.OPCODE_REQUEST_FIRMWARE_VERSION:
                parameter = firmwareVersion;
                break;
            case FlowControlCommands.OPCODE_UPDATE_PROCEDURE_START:
                if (libReceived) {
                    result = FlowControlCommands.CMD_PROCEDURE_NOT_COMPLETE;
                } else {
                    received = new ByteArrayOutputStream();
                    restartAfter = !FlowControlCommands.bitChecking(features, FlowControlCommands.FEATURE_START_WITHOUT_DISCONNECT);
                }
                break;
            case FlowControlCommands.OPCODE_REQUEST_HIGH_SPEED_SUPPORT_OR_NOT:
                received = new ByteArrayOutputStream();
                packets = 0;
                result = highSpeed ? FlowControlCommands.CMD_SUCCESS : FlowControlCommands.CMD_OPCODE_NOT_SUPPORTED;
                break;
            case FlowControlCommands.OPCODE_REQUEST_DATA_ERROR_ENABLE:
                fastMode = true;
                break;
            case FlowControlCommands.OPCODE_UPDATE_PROCEDURE_TERMINATE:
                // The partial image is forgotten.
                received = new ByteArrayOutputStream();
                break;
            case FlowControlCommands.OPCODE_WRITE_CHECKSUM:
                byte[] checksum = new byte[4];
                byte[] code = received.toByteArray();
                for (int i = 0; i < code.length; i++) checksum[i % 4] ^= code[i];
                if (!Arrays.equals(checksum, Arrays.copyOfRange(frame, 2, 6))) {
                    result = FlowControlCommands.CMD_CHECKSUM_ERROR;
                }
                break;
            case FlowControlCommands.OPCODE_UPDATE_PROCEDURE_FINISH:
                byte[] image = received.toByteArray();
                if (twoBins && !libReceived) {
                    libReceived = true;
                } else {
                    libReceived = false;
                    firmwareVersion = Arrays.copyOf(image, 4);
                }
                received = new ByteArrayOutputStream();
                packets = 0;
                restartAfter = true;
                break;
            case FlowControlCommands.OPCODE_REQUEST_RE_OTA:
                if (reOta) {
                    libReceived = false;
                } else {
                    result = FlowControlCommands.CMD_OPCODE_NOT_SUPPORTED;
                }
                break;
            default:
                break;
        }
        notifyApp(cmd, answer(opcode, result, parameter));
        if (restartAfter) {
            handler.postDelayed(this::restart, 100);
        }
    }

    private byte[] publicAddressBytes() {
        String[] parts = publicAddress.split(":");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        return bytes;
    }

    private void onData(byte[] frame) {
        int at = (frame[0] & 0xFF) | (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF) << 16;
        int length = frame[3] & 0xFF;
        byte[] addressBytes = {frame[2], frame[1], frame[0]};
        int number = packets++;
        if (number == failingPacket) {
            failingPacket = -1;
            notifyApp(data, new byte[]{frame[0], frame[1], frame[2], failingPacketResult});
            return;
        }
        // A packet at address 0 starts the image afresh.
        if (at == 0) received = new ByteArrayOutputStream();
        if (at != received.size()) {
            notifyApp(data, FlowControlCommands.Data_Response_StartAddressMismatch(addressBytes));
            return;
        }
        received.write(frame, 4, length);
        if (!fastMode) {
            notifyApp(data, FlowControlCommands.Data_Response_Success(addressBytes));
        }
    }

    private void onThreeByte(byte[] frame) {
        if (Arrays.equals(frame, FlowControlCommands.Update_Code_Start_Request_Command_3Bytes())) {
            received = new ByteArrayOutputStream();
            notifyApp(resp, FlowControlCommands.Update_Code_Start_Response_Command_3Bytes());
        } else if (frame[0] == (byte) 0xFA) {
            received.write(frame, frame.length - 16, 16);
            byte[] echo = frame.clone();
            echo[0] = (byte) 0xAA;
            notifyApp(resp, echo);
        } else if (Arrays.equals(frame, FlowControlCommands.Update_Code_End_Request_Command_3Bytes())) {
            if (threeByteEndFails) {
                notifyApp(resp, FlowControlCommands.Update_Code_End_Response_Command_Fail_3Bytes());
            } else {
                firmwareVersion = Arrays.copyOf(received.toByteArray(), 4);
                notifyApp(resp, FlowControlCommands.Update_Code_End_Response_Command_Success_3Bytes());
            }
        }
    }

    /** What it received of the current image. */
    public byte[] received() {
        return received.toByteArray();
    }
}
