/*
 * Manages one BLE GATT connection for an Android client. initialize obtains the Bluetooth adapter,
 * and connect opens or reuses a BluetoothGatt built with the executor from BleUtils. The read,
 * write, notify, indicate and MTU methods each store one pending callback before issuing their
 * request. GATT events are handled by the overridden BleExecutorListener methods, which log them,
 * pass them to the optional WriteCharacteristicListener and then to the stored callback, and turn
 * link changes, service discovery and notifications into BleServiceListener calls. connectionState
 * and gattState are static, so every instance and every caller of setConnectionState share them.
 * initialize must succeed before connect, and connect must run before any request, or most
 * requests return false.
 */
package com.talnevik.ota_library.Ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.Tools.Log;
import com.talnevik.ota_library.Tools.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * Constructing an instance needs a thread with a Looper, because both Handler fields use the
 * no-argument constructor, which binds to the current thread's Looper.
 */
public class BleManager implements BleExecutorListener {
    private static final String TAG = BleManager.class.getSimpleName();

    /**
     * Standard Client Characteristic Configuration Descriptor; notifyCharacteristic and
     * indicateCharacteristic write to it to switch notifications or indications on the server
     * side.
     */
    private static UUID CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_OTA = UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
    /**
     * Compared with a written characteristic's UUID in onCharacteristicWrite, only to choose what
     * gets logged.
     */
    private static final UUID UUID_OTA_DATA = UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_OTA_CMD = UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Static, so shared by every BleManager; connect, onConnectionStateChange and
     * setConnectionState all write it, and onConnectionStateChange reads it to avoid reporting the
     * same connect or disconnect twice.
     */
    public static int connectionState = BleManager.STATE_DISCONNECTED;

    public static final int STATE_IDLE = 0;
    public static final int STATE_SERVICE_DISCOVERING = 1;
    /**
     * Set to STATE_SERVICE_DISCOVERING when the first discovery after a connect is started;
     * onServicesDiscovered then refreshes the cache and discovers once more before reporting, and
     * returns it to STATE_IDLE.
     */
    public static int gattState = STATE_IDLE;

    /**
     * Catch-all listener: it sees every characteristic read, characteristic write, notification
     * and descriptor read, whichever call started it, and is called before the per-request
     * callback.
     */
    public interface WriteCharacteristicListener {
        /**
         * 收到 BLE notification 時會透過此 callback () 回傳註冊的 characteristic 等等相關資訊。
         * 要透過此方法接收 notification，需先行使用 notifyCharacteristic(...) 向 GATT server 註冊要接收
         * notification 的 characteristic，否則將無法收到 BLE notification。
         *
         * @param gatt           BludetoothGatt 物件
         * @param characteristic 註冊的 characteristic 物件。
         * @see #notifyCharacteristic(BluetoothGattCharacteristic, boolean, CallBack)
         */
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * 當使用 readCharacteristic(...) 要求讀取 BLE 裝置的 Characteristic 後，
         * 會透過此 callback 通知所要求讀取的 Characteristic 值，所回傳的 status 值為「BluetoothGatt.GATT_SUCCESS」代表讀取成功，否則代表讀取失敗。
         *
         * @param characteristic 讀取結果來自於哪個要被讀取的 Characteristic。
         * @param status         回傳的狀態代表讀取的結果，若是「BluetoothGatt.GATT_SUCCESS」代表讀取成功，否則代表讀取失敗。
         */
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        /**
         * Called on every write completion without the status; callers that need to know about
         * success or failure use the CCallBack given to writeCharacteristic.
         */
        void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    private WriteCharacteristicListener writeCharacteristicListener;
    private BleServiceListener serviceListener;

    /**
     * Stops the 200 ms self-rescheduling task started by setContext by dropping everything queued
     * on its handler.
     */
    public void closeCheckingGattLive() {
        handlerCheckingGattLive.removeCallbacksAndMessages(null);
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Overwrites the static state shared by all instances, which changes how the next
     * onConnectionStateChange decides whether to report a connect or a disconnect.
     */
    public void setConnectionState(int state) {
        connectionState = state;
    }

    public int getGattState() {
        return gattState;
    }

    /**
     * Address of the last device for which connect built a new BluetoothGatt; it decides whether
     * the existing GATT object can be reused.
     */
    private String deviceAddress;

    public String getConnectedDeviceAddress() {
        return deviceAddress;
    }

    public void setServiceListener(BleServiceListener listener) {
        serviceListener = listener;
    }

    public void setWriteCharacteristicListener(WriteCharacteristicListener characteristicListener) {
        writeCharacteristicListener = characteristicListener;
    }

    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    /**
     * This manager is handed to the executor as its listener, and the executor is the callback
     * object passed to connectGatt.
     */
    private BleGattExecutor executor = BleUtils.createExecutor(this);
    private Context context;
    private boolean enableAutoConnect = false;

    //取得系統藍芽裝置
    public boolean initialize(Context context) {
        // The adapter is looked up once and cached; later calls only re-check that it is still
        // enabled, so the context argument matters only on the first call.
        if (adapter == null) {
            adapter = BleUtils.getBluetoothAdapter(context);
        }
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * The stored context is what onConnectionStateChange uses when it reconnects; this also starts
     * the checker loop on the handler's thread.
     */
    public void setContext(Context context) {
        this.context = context;
        handlerCheckingGattLive.post(threadCheckingGattLive);
    }

    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    /**
     * Returning true means the connection request was issued, not that the link is up; the outcome
     * arrives in onConnectionStateChange.
     */
    public boolean connect(final Context context, final String address, boolean enableAutoConnection) {
        Log.i(TAG, "Start connect()");
        if (adapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Same address and a GATT still held, as after disconnect but before close: reconnect on
        // the existing object instead of creating a new one.
        if (deviceAddress != null && address.equals(deviceAddress) && gatt != null) {
            Log.d(TAG, "Trying to use an existing BluetoothGatt for connection.");
            if (gatt.connect()) {
                connectionState = STATE_CONNECTING;
                Log.d(TAG, "connectionState: STATE_CONNECTING");
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // Stored so that the reconnect in onConnectionStateChange uses the same auto-connect mode.
        enableAutoConnect = enableAutoConnection; // 註記是否勾選開啟自動連線。
        Log.i(TAG, "enableAutoConnect: " + enableAutoConnect);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The Handler is created on the calling thread, so that thread needs a Looper; on API
            // 26 and later the GATT callbacks are delivered through it.
            Handler handler = new Handler();
            gatt = device.connectGatt(context, enableAutoConnect, executor, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler); //API 26+
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, enableAutoConnect, executor, BluetoothDevice.TRANSPORT_LE); //API 23+
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            try { //API 20, 21, 22
                // API 20 to 22 reach the transport-aware connectGatt and TRANSPORT_LE through
                // reflection; an exception there is only logged.
                Method m = device.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                int transport = device.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
                gatt = (BluetoothGatt) m.invoke(device, context, enableAutoConnect, executor, transport);
            } catch (Exception e) {
                Log.w(TAG, android.util.Log.getStackTraceString(e));
            }
        } else {
            gatt = device.connectGatt(context, enableAutoConnect, executor);
        }
        // Reached only on the new-GATT path; deviceAddress is updated here too, so a later call
        // with this address takes the reuse branch above.
        connectionState = STATE_CONNECTING;
        Log.i(TAG, "connectionState: STATE_CONNECTING");
        deviceAddress = address;
        return true;
    }

    /**
     * Keeps the GATT object, so connect with the same address can reconnect it; close is what
     * releases it.
     */
    public void disconnect() {
        Log.d(TAG, "Start disconnect()");
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.disconnect();
    }

    /**
     * Releases the GATT and clears the field; afterwards requests return false, and connect with
     * any address builds a new GATT.
     */
    public void close() {
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        gatt.close();
        gatt = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (gatt == null) return null;
        return gatt.getServices();
    }

    public BluetoothGattService getSupportedGattService(UUID uuid) {
        if (gatt == null) return null;
        return gatt.getService(uuid);
    }

    /**
     * Each stored callback field holds only the most recent callback: a second request of the same
     * kind issued before the first completes sends both results to the newer callback.
     */
    private CallBack readDescriptorCallback;

    public boolean readDescriptor(BluetoothGattDescriptor descriptor, CallBack callBack) {
        Log.d(TAG, "Start readDescriptor()");
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        readDescriptorCallback = callBack;
        return gatt.readDescriptor(descriptor);
    }

    /**
     * Shared by writeDescriptor, notifyCharacteristic and indicateCharacteristic, since all three
     * complete in onDescriptorWrite.
     */
    private CallBack writeDescriptorCallback;

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, CallBack callBack) {
        Log.d(TAG, "Start writeDescriptor()");
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        writeDescriptorCallback = callBack;

        return gatt.writeDescriptor(descriptor);
    }

    private CCallBack readCharacteristicCallback;

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, CCallBack callBack) {
        Log.d(TAG, "Start readCharacteristic()");
        if (adapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        readCharacteristicCallback = callBack;
        return gatt.readCharacteristic(characteristic);
    }

    private CCallBack writeCharacteristicCallback;

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, CCallBack callBack) {
        if (adapter == null ||  gatt == null) {
            Log.d(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        writeCharacteristicCallback = callBack;
        // Raised while a write is outstanding; onCharacteristicWrite clears it and zeroes
        // OTA_Main.speedModeCheckingCounter when the write completes.
        OTA_Main.speedModeCheckingStart = true;
        return gatt.writeCharacteristic(characteristic);
    }

    //設置 characteristic 是否接收 notification 以及註冊 Descriptor。
    public boolean notifyCharacteristic(BluetoothGattCharacteristic character, boolean enable, CallBack callBack) {
        Log.d(TAG, "Notification set enable(" + enable + ")");
        if (adapter == null || gatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        // Enabling locally only lets Android deliver notifications; the server sends them only
        // after the descriptor write below succeeds, and that result reaches callBack through
        // onDescriptorWrite.
        gatt.setCharacteristicNotification(character, enable);
        BluetoothGattDescriptor descriptor = character.getDescriptor(CHARACTERISTIC_CONFIG);
        // A characteristic without the configuration descriptor returns false, with no callback
        // stored and no write issued.
        if (descriptor == null) return false;
        writeDescriptorCallback = callBack;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    public boolean indicateCharacteristic(BluetoothGattCharacteristic character, boolean enable, CallBack callBack) {
        Log.d(TAG, "Indication set enable(" + enable + ")");
        if (adapter == null || gatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        // Local delivery is switched on whatever enable is; with enable true, the descriptor
        // receives the indication value.
        gatt.setCharacteristicNotification(character, true);
        BluetoothGattDescriptor descriptor = character.getDescriptor(CHARACTERISTIC_CONFIG);
        if (descriptor == null) return false;
        writeDescriptorCallback = callBack;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private MTUListener mtuListener;

    public interface MTUListener {
        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }

    /**
     * Needs API 21; the listener is stored before the null check, and the negotiated MTU comes
     * back through onMtuChanged.
     */
    public boolean setMTU(int mtu, MTUListener listener) {
        Log.i(TAG, "setMTU(" + mtu + ")");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // API 21+
            mtuListener = listener;
            Log.d(TAG, "gatt==null: " + (gatt == null));
            if (gatt == null) {
                return false;
            } else {
                return gatt.requestMtu(mtu);
            }
        } else {
            return false;
        }
    }

    /**
     * There is no null check in this method or the two below, so they must only be called while a
     * GATT is held, or they throw NullPointerException.
     */
    public boolean beginReliableWrite() {
        return gatt.beginReliableWrite();
    }

    public boolean executeReliableWrite() {
        return gatt.executeReliableWrite();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void abortReliableWrite() {
        gatt.abortReliableWrite();
    }

    /**
     * Runs the delayed service discovery; it is cleared on disconnect, so a queued discovery never
     * runs after the link drops.
     */
    private Handler serviceDiscoveryHandler = new Handler();
    private Thread serviceDiscoveryThread;
    private boolean tryingServiceDiscovering = false;

    // Implements callback methods for BLE events.
    @Override
    public void onConnectionStateChange(final BluetoothGatt bGatt, int status, int newState) {
        Log.i(TAG, "onConnectionStateChange(" + bGatt.getDevice().getAddress() + ", " + status + ", " + newState + ")");
        Utils.printTalnevikStackTrace(TAG);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if(gattState == STATE_SERVICE_DISCOVERING)
                Log.d(TAG, "Unreasonable connectionChanged callback.");

        // Reasonable callback, continue to connect device.
            Log.i(TAG, "current connectionState: " + connectionState);
            // Only the first connected event after being connecting or disconnected reports
            // onConnected and schedules discovery; a repeated connected event only re-marks the
            // state.
            if (connectionState != STATE_CONNECTED) {
                if (serviceListener != null) {
                    serviceListener.onConnected();
                }
                // Though a Thread, it is only posted as a Runnable, so run executes on the
                // handler's Looper thread and no new thread starts.
                serviceDiscoveryThread = new Thread (new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Attempting to start service discovery: " + bGatt.discoverServices());// See onServiceDiscovered.
                        gattState = STATE_SERVICE_DISCOVERING;
                       }
                });
                // Discovery starts 400 ms after the connected event, not immediately.
                serviceDiscoveryHandler.postDelayed(serviceDiscoveryThread, 400);
            }
            connectionState = STATE_CONNECTED;
            Log.d(TAG, "connectionState: STATE_CONNECTED");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            serviceDiscoveryHandler.removeCallbacksAndMessages(null); // 取消尚未執行的服務搜尋
            // Returns early only when the link is already STATE_DISCONNECTED and no discovery is
            // in progress, for example connectionState 0 and gattState 0, so onDisconnected is
            // reported once per drop.
            if (!(gattState == STATE_SERVICE_DISCOVERING ||
                  connectionState == STATE_CONNECTING ||
                  connectionState != STATE_DISCONNECTED)) {
                Log.d(TAG, "Connection state has been disconnected.");
                return;
            }
            Log.i(TAG, "Disconnected from GATT server.");
            connectionState = STATE_DISCONNECTED;
            gattState = STATE_IDLE;
            if (serviceListener != null){
                serviceListener.onDisconnected(status);
            }
        }
        else {
            // Any other new state, such as connecting or disconnecting, closes the GATT and
            // reconnects to the stored address, using the stored auto-connect flag and the context
            // from setContext.
            close();
            connect(context, deviceAddress, enableAutoConnect);
        }
    }

    private static int rediscoverServiceCounter = 1;

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered(" + gatt.getDevice().getAddress() + ", " + status + ")");

        // gattState 0 is STATE_IDLE. Trace: after a connect, discovery starts with gattState 1, so
        // the first callback takes the else branch, refreshes the cache, discovers again and sets
        // 0; the second callback then reports success to the service listener. A failing status on
        // that second pass is only logged.
        if (gattState == 0) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (serviceListener != null) {
                    serviceListener.onServiceDiscovered(gatt, status);
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
        else {
            // refreshDeviceCache clears the cached service table through the hidden refresh method
            // before the repeated discovery.
            Log.i(TAG, "Refresh services: " + refreshDeviceCache(gatt));
            Log.i(TAG, "Attempting to start service discovery: " + gatt.discoverServices());
            gattState = 0;
        }

        Log.d(TAG, "getGatt()!=null: " + (getGatt() != null));
        Log.d(TAG, "getSupportedGattServices()!=null: " + (getSupportedGattServices() != null));
        Log.d(TAG, "this.gatt!=null: " + (this.gatt != null));
        Log.d(TAG, "gatt!=null: " + (gatt != null));

        // Logs the full tree of services, characteristics and descriptors; this runs on both
        // passes.
        List<BluetoothGattService> ServiceList = gatt.getServices();
        Log.i(TAG, "check service: " + ServiceList.size());
        for(int i=0; i<ServiceList.size(); i++) {
            Log.d(TAG,ServiceList.get(i).getUuid().toString());
            List<BluetoothGattCharacteristic> CharacteristicList = ServiceList.get(i).getCharacteristics();
            for(int j=0;j<CharacteristicList.size();j++) {
                Log.d(TAG, "\t\t" + CharacteristicList.get(j).getUuid().toString());
                List<BluetoothGattDescriptor> DescriptorList = CharacteristicList.get(j).getDescriptors();
                for(int k=0;k<DescriptorList.size();k++){
                    Log.d(TAG, "\t\t\t\t" + DescriptorList.get(k).getUuid().toString());
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // getStringValue(0) reads the value as text, only for the log.
        Log.d(TAG, "onCharacteristicRead(" + gatt.getDevice().getAddress() + ", " + characteristic.getStringValue(0) + ", " + status + ")");
        Log.i(TAG, BleGattStatusCode.getStatusDescription(status));
        if (writeCharacteristicListener != null) {
            writeCharacteristicListener.onCharacteristicRead(gatt, characteristic, status);
        }
        if (readCharacteristicCallback != null) {
            readCharacteristicCallback.callBack(characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicWrite(" + gatt.getDevice().getAddress() + ", " + Utils.byteArray2String(characteristic.getValue()) + ", " + status + ")");
        String descriptionMessage = Utils.byteArray2String(characteristic.getValue());

        // UUIDs are compared as strings; only the command characteristic gets an extra log line.
        if(UUID_OTA_CMD.toString().equals(characteristic.getUuid().toString()))
            Log.i(TAG, "Flow control command: " + descriptionMessage);
        else if(UUID_OTA_DATA.toString().equals(characteristic.getUuid().toString())){
            descriptionMessage = descriptionMessage;
        }
        Log.i(TAG, BleGattStatusCode.getStatusDescription(status));
        if (writeCharacteristicListener != null) {
            writeCharacteristicListener.onCharacteristicWrite(characteristic);
        }
        if (writeCharacteristicCallback != null) {
            writeCharacteristicCallback.callBack(characteristic, status);
        }
        // Runs after both listeners, clearing the flag raised in writeCharacteristic whatever the
        // status.
        OTA_Main.speedModeCheckingCounter = 0;
        OTA_Main.speedModeCheckingStart = false;
    }

    //實裝設定Notify後當收到 Blue Tooth Device 傳過來的資料時觸發的動作
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "onCharacteristicChanged(" + gatt.getDevice().getAddress() + ", " + Utils.byteArray2String(characteristic.getValue()) + ")");
        if (writeCharacteristicListener != null) {
            writeCharacteristicListener.onCharacteristicChanged(gatt, characteristic);
        }
        // Forwards each notification, after the catch-all listener, to the service listener with
        // the service UUID, the characteristic UUID, the text form and the raw bytes.
        broadcastUpdate(characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The value may be null, so it is logged only when present.
        if (descriptor.getValue() != null) {
            Log.d(TAG, "onDescriptorRead(" + Utils.byteArray2String(descriptor.getValue()) + ", " + status + ")");
        }
        if (writeCharacteristicListener != null) {
            writeCharacteristicListener.onDescriptorRead(gatt, descriptor, status);
        }
        if (readDescriptorCallback != null) {
            readDescriptorCallback.callBack(descriptor, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite(" + gatt.getDevice().getAddress() + ", " + Utils.byteArray2String(descriptor.getValue()) + ", " + status + ")");
        String descriptionMessage = "null";
        byte[] data = descriptor.getValue();
        // If conversion throws, the text stays "null" and the stack trace is logged; the callback
        // still runs.
        try {
            descriptionMessage = Utils.byteArray2String(data);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            Log.w(TAG, errors.toString());
        }
        Log.i(TAG, "onDescriptorWrite " + status + " " + descriptionMessage);
        if (writeDescriptorCallback != null) {
            writeDescriptorCallback.callBack(descriptor, status);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.i(TAG, "Device current mtu value: " + mtu + ", status: " + status);
        if (mtuListener != null) {
            mtuListener.onMtuChanged(gatt, mtu, status);
        }
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        // Only logged; no listener receives connection parameter updates.
        Log.i(TAG, "Connection parameter updated, interval: " + interval + ", latency: " + latency + ", timeout: " + timeout + ", status: " + status);
    }


    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        final String serviceUUid = characteristic.getService().getUuid().toString();
        final String characteristicUUid = characteristic.getUuid().toString();
        final byte[] data = characteristic.getValue();
        final String text = Utils.byteArray2String(data);

        if (serviceListener != null) {
            serviceListener.onDataAvailable(serviceUUid, characteristicUUid, text, data);
        }
    }

    /**
     * Calls the hidden BluetoothGatt.refresh through reflection and returns its result; it returns
     * false if the method is missing or the call throws.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(gatt, new Object[0]);
            }
        } catch (Exception localException) {
            Log.i(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    // 每 200ms 重新排程自身，直到 closeCheckingGattLive() 被呼叫。
    private Handler handlerCheckingGattLive = new Handler();
    /**
     * Though a Thread, it is never started; posting it runs run on the handler's Looper thread,
     * where it only posts itself again after 200 ms.
     */
    private Thread threadCheckingGattLive = new Thread(new Runnable() {
        @Override
        public void run() {
            handlerCheckingGattLive.postDelayed(this, 200);
        }
    });
}
