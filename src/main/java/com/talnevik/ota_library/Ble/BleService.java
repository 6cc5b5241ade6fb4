/*
 * Bound Android service that owns one BleManager and relays its events to a single client listener
 * on the main thread. In onCreate it registers itself as the manager's service listener. Each
 * callback is then wrapped in a Runnable and posted through a main-Looper Handler to the listener
 * set by setServiceListener. Clients bind, call LocalBinder.getService, and then drive the
 * connection through getBleManager. Unbinding closes the manager's GATT.
 */
package com.talnevik.ota_library.Ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class BleService extends Service implements BleServiceListener {
    private final static String TAG = BleService.class.getSimpleName();
    private static final String INTENT_PREFIX = BleService.class.getPackage().getName();
    public static final String ACTION_GATT_CONNECTED = INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = INTENT_PREFIX + ".ACTION_DATA_AVAILABLE";
    public static final String EXTRA_SERVICE_UUID = INTENT_PREFIX + ".EXTRA_SERVICE_UUID";
    public static final String EXTRA_CHARACTERISTIC_UUID = INTENT_PREFIX + ".EXTRA_CHARACTERISTIC_UUID";
    public static final String EXTRA_DATA = INTENT_PREFIX + ".EXTRA_DATA";
    public static final String EXTRA_TEXT = INTENT_PREFIX + ".EXTRA_TEXT";
    private BleServiceListener serviceListener;
    private final IBinder binder = new LocalBinder();
    /**
     * Posting through the main Looper moves every event off the thread that delivered it, so the
     * client listener always runs on the UI thread.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Created with the service on the main thread, which gives BleManager the Looper its Handler
     * fields need.
     */
    private final BleManager bleManager = new BleManager();

    @Override
    public void onCreate() {
        super.onCreate();
        bleManager.setServiceListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs once all clients have unbound; the GATT is released, so a later bind starts with no
        // connection.
        bleManager.close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public BleManager getBleManager() {
        return this.bleManager;
    }

    public void setServiceListener(BleServiceListener listener) {
        serviceListener = listener;
    }

    @Override
    public void onConnected() {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the Runnable runs, so a listener changed or cleared
                // after posting decides who receives the event; with none set, the event is
                // dropped.
                if (serviceListener != null) {
                    serviceListener.onConnected();
                }
            }
        });
    }

    @Override
    public void onDisconnected(final int status) {
        // status is captured as final so the posted Runnable can still pass it on after this
        // method returns.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (serviceListener != null) {
                    serviceListener.onDisconnected(status);
                }
            }
        });
    }

    @Override
    public void onServiceDiscovered(final BluetoothGatt gatt, final int status) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (serviceListener != null) {
                    serviceListener.onServiceDiscovered(gatt, status);
                }
            }
        });
    }

    @Override
    public void onDataAvailable(final String serviceUUid, final String characteristicUUid, final String data, final byte[] values) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (serviceListener != null) {
                    serviceListener.onDataAvailable(serviceUUid, characteristicUUid, data, values);
                }
            }
        });
    }

    /**
     * Sends an Intent that carries only the action, with no extras.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Returned from onBind so callers in the same process can reach the service object directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }
}
