/*
 * Lists nearby Bluetooth LE devices found by an OTA_Main scanner and passes the chosen one to
 * UpdateActivity. onCreate builds the OTA_Main; once its service connects, the scan listener is
 * registered and the list adapter is created, and onResume registers the listener again each time
 * the fragment comes back. The scan button starts a scan that a 14-second countdown ends, and scan
 * results flow from the listener into BleDevicesAdapter, narrowed by a MAC address filter when one
 * is set. Picking a row, by hand or through autoIntoUpdate, clears the list, may start a new log
 * file and opens the update screen. The options menu keeps speed and auto-connect choices in
 * MainActivity's shared preferences, sets a decryption key and can turn the Bluetooth adapter off
 * and on again.
 */
package com.sollavel.Fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevik.ota_library.OTA.OTAMainScanListener;
import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.OTA.ServiceConnectionListener;
import com.talnevik.ota_library.Tools.KakushiWaza;
import com.talnevik.ota_library.Tools.Log;
import com.sollavel.Adapter.BleDevicesAdapter;
import com.sollavel.Dialog.DecryptionModeDialog;
import com.sollavel.Dialog.EnableBluetoothDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Dialog.MACAddressFilterDialog;
import com.sollavel.Log.BleLogMonitor;
import com.sollavel.MainActivity;
import com.sollavel.R;
import com.sollavel.UpdateActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Also acts as the EnableBluetoothDialog listener: onEnableBluetooth turns the adapter on and
 * rebuilds OTA_Main, while onCancel closes the hosting activity.
 */
public class BleDevicesList extends ListFragment implements EnableBluetoothDialog.onClickListener {
    // Declare TAG
    private static final String TAG = BleDevicesList.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2"; 

    /**
     * Scan length in milliseconds: the countdown started by the scan button ends the scan after 14
     * seconds and advances the status animation every 200 ms during that time.
     */
    public static final long scanTime = 14000;

    // Declare UI components
    private Button scanButton;
    private TextView devicesnumber;
    private ImageView statusImgView;

    private BleDevicesAdapter leDeviceListAdapter;
    /**
     * Static, so the same scanner object can be read from outside this fragment; onEnableBluetooth
     * destroys it and assigns a new one.
     */
    public static OTA_Main ota_main;

    private MenuItem showSpeedMode;
    private MenuItem DecryptionMode;
    private MenuItem slowUpdateMode;
    private MenuItem fastUpdateMode;

    private MenuItem miEnableFlowSelection;
    private MenuItem miDisableFlowSelection;

    private MenuItem miEnableAutoConnect;
    private MenuItem miDisableAutoConnect;

    private MenuItem logRecordingOpen;
    private MenuItem logRecordingClose;

    /**
     * Non-null only while a scan started by the button is running; the stop branch cancels it and
     * sets it back to null.
     */
    private CountDownTimer scanCountDown;

    // Pairing
    public static Set<BluetoothDevice> pairedDevices;
    public static BluetoothDevice bleDevice;
    /**
     * Static list of every device that has come through a scan result; the contains() checks keep
     * each device in it at most once, and it outlives this fragment instance.
     */
    private static List<BluetoothDevice> reconnectedDeviceList = new ArrayList<BluetoothDevice>();

    // Log-recording
    private static BleLogMonitor ble = new BleLogMonitor();
    /**
     * Set by the stop and start recording menu items; when true, choosing a device neither clears
     * logcat nor starts a new log file.
     */
    public static boolean logClosed;

    // MAC address filter
    private List<String> FilteredAddress;
    // Connection mode
    public static final int UNKNOWN_CONNECTION_MODE = -1;
    /**
     * Values stored in CONNECTION_MODE; within this class only UNKNOWN_CONNECTION_MODE and
     * NORMAL_CONNECTION_MODE are ever assigned.
     */
    public static final int NORMAL_CONNECTION_MODE = 0;
    public static final int PAIRED_CONNECTION_MODE = 1;
    public static final int PAIRED_HID_CONNECTION_MODE = 2;

    /**
     * Reset to UNKNOWN on every device selection, then set to NORMAL only when the device is not
     * bonded.
     */
    public static int CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;

    public static boolean pairedHIDModeConnected = false;

    public static boolean isPaired = false;

    // Secret waza
    private KakushiWaza kakushiWaza;

    private boolean connectionModeCheckingSkipper = false;

    /**
     * True from the moment a device is picked until the next onResume; while it is true, the scan
     * countdown's onFinish leaves the scan running.
     */
    private boolean enteredUpdate = false;

    /**
     * Set once, when the adapter is created in listViewInit; unfiltered scan results are applied
     * only after more than refreshInterval milliseconds have passed since that moment.
     */
    private long refreshTimeStamp;
    /**
     * In milliseconds: for example, a result arriving 150 ms after the adapter was created is
     * dropped, while one arriving at 250 ms is added.
     */
    private long refreshInterval = 200;

    public static BleDevicesList newInstance() {
        return new BleDevicesList();
    }

    /**
     * Empty public constructor, which the fragment framework needs in order to re-create the
     * fragment; newInstance simply calls it.
     */
    public BleDevicesList() {

    }

    /**
     * Called by OTA_Main for each scan result, off the UI thread, which is why UI work goes
     * through runOnUiThread. With a non-empty filter only listed addresses are kept; otherwise
     * every result past the refresh interval is added.
     */
    private OTAMainScanListener otaMainScanListener = new OTAMainScanListener() {
        @Override
        public void onLeScanListener(
                final BluetoothDevice device, final int rssi, final byte[] scanRecord, final String deviceName) {
            Log.i(TAG, "Device Name: " + deviceName + ", Address: " + device.getAddress() + ", rssi: " + rssi);

            // initializeScanner replaces FilteredAddress with an empty list, so a filter set
            // through the dialog lasts only until the next scanner initialization, for example the
            // next onResume.
            if (FilteredAddress.size() > 0) {
                if (FilteredAddress.contains(device.getAddress())) {
                    // In this branch the adapter is changed on the callback's thread and
                    // notifyDataSetChanged is not called; only the count text and the auto-update
                    // check run on the UI thread.
                    leDeviceListAdapter.addDevice(device, rssi, deviceName);

                    if (!reconnectedDeviceList.contains(device)) {
                        reconnectedDeviceList.add(device);
                    }

                    // To update UI
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            devicesnumber.setText(getListAdapter().getCount() + " devices");
                            autoIntoUpdate(device);
                        }
                    });
                }
            } else {
                // Time since refreshTimeStamp: ten seconds into a scan the difference is about
                // 10000 ms, far above 200, so once the first 200 ms have passed every result gets
                // through.
                if (( System.currentTimeMillis() - refreshTimeStamp ) > refreshInterval) {
                    // To update UI
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Adding, bookkeeping and redraw all run on the UI thread in this
                            // order, so the count read two lines later already includes this
                            // device.
                            leDeviceListAdapter.addDevice(device, rssi, deviceName);

                            if (!reconnectedDeviceList.contains(device)) {
                                reconnectedDeviceList.add(device);
                            }

                            leDeviceListAdapter.notifyDataSetChanged();
                            devicesnumber.setText(getListAdapter().getCount() + " devices");
                            autoIntoUpdate(device);
                        }
                    });
                }
            }
        }
    };

    /**
     * Selects one fixed device address automatically: when that address appears in scan results,
     * its row is clicked as if the user had tapped it, which opens the update screen.
     */
    private void autoIntoUpdate(BluetoothDevice device) {
        Log.i(TAG, "device.getAddress(): " + device.getAddress());
        if ("77:BB:CC:20:19:18".equals(device.getAddress())) {
            // Check clicked
            if (clicked)
                return;
            clicked = true;

            Log.i(TAG, "leDeviceListAdapter.getCount(): " + leDeviceListAdapter.getCount());
            // Stays 0 when the device is not found in the adapter, so in that case the first row
            // is clicked.
            int findIndex = 0;
            for (int i = 0; i < leDeviceListAdapter.getCount(); i++) {
                Log.i(TAG, "device: " + device.getAddress());
                Log.i(TAG, "leDeviceListAdapter.getDevice(i): " + leDeviceListAdapter.getDevice(i));
                Log.i(TAG, "device.equals(leDeviceListAdapter.getDevice(i)): " + device.equals(leDeviceListAdapter.getDevice(i)));
                if (device.equals(leDeviceListAdapter.getDevice(i))) {
                    findIndex = i;
                    break;
                }
            }

            // performItemClick routes to onListItemClick with findIndex as the position, and that
            // position picks the device; the view passed is the list child at that index.
            getListView().performItemClick(
                    getListView().getChildAt(findIndex),
                    findIndex,
                    getListView().getId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order of setup: the log monitor service starts and the log folder is pruned before
        // OTA_Main is created; the scanner and the list are set up only after OTA_Main's service
        // connects.
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // KakushiWaza
        kakushiWaza = new KakushiWaza();

        // BLE-recording
        Intent startLog_intent = new Intent(getActivity(), BleLogMonitor.class);
        // Starts BleLogMonitor as a service through the activity's base context.
        getActivity().getBaseContext().startService(startLog_intent);

        // Initialize OTAlogfile
        initializeLogFile();

        Log.i(TAG, "start log-recording, app version: " + getResources().getText(R.string.dialog_version));

        // OTA_Main
        ota_main = new OTA_Main(getActivity(), new ServiceConnectionListener() {

            @Override
            public void onServiceConnected() {
                // Registers the scan listener on the connected OTA_Main, then creates the list
                // adapter if there is none yet; results can be shown only after both steps.
                initializeScanner();

                listViewInit();
            }

            @Override
            public void onServiceDisconnected() {
                // Nothing to do here.
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble_device_list, container, false);
        scanButton = view.findViewById(R.id.scan);

        statusImgView = view.findViewById(R.id.status);
        // Hidden until a scan starts; the scan button shows it and the countdown animates it.
        statusImgView.setVisibility(View.INVISIBLE);

        devicesnumber = view.findViewById(R.id.device_number);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume()");

        // Coming back from the update screen clears this, so the next scan countdown stops the
        // scan again when it ends.
        enteredUpdate = false;

        // Initialize the scanner when return from other fragment.
        initializeScanner();

        // Re-arms autoIntoUpdate for this resume.
        clicked = false;

        // Check the speed mode settings.
        if (showSpeedMode != null) {
            // Reached only after the menu exists, because menu items stay null until
            // onCreateOptionsMenu runs. Speed mode defaults to 1 (fast) when unset; with 0 the
            // slow icon shows and only the fast option is offered, and the other way round for 1.
            if (MainActivity.sharedPref.getInt(getString(R.string.speed_mode), 1) == 0) {
                showSpeedMode.setIcon(R.drawable.slow_icon_100);
                slowUpdateMode.setVisible(false);
                fastUpdateMode.setVisible(true);
            } else {
                showSpeedMode.setIcon(R.drawable.fast_icon_100);
                slowUpdateMode.setVisible(true);
                fastUpdateMode.setVisible(false);
            }
        }

        // Check last connected device.
        String theAddress = Update.getTheDeviceAddrWhichHadConnected();
        // An empty address means no device has connected before; otherwise the adapter's device
        // for that address and its bond state are logged.
        if (!theAddress.equals("")) {
            BluetoothDevice lastDevice = ota_main.getBluetoothAdapter().getRemoteDevice(theAddress);
            if (lastDevice != null) {
                Log.i(TAG, "The address of last connected device: " + lastDevice.getAddress());
                Log.i(TAG, "Bond state: " + String.valueOf(lastDevice.getBondState()));
            } else {
                Log.i(TAG, "The address of last connected device: not yet connected");
            }
        }

        // With Bluetooth off the enable dialog is shown, but only after a lookup by tag, so
        // repeated resumes do not stack copies of it.
        if (!ota_main.getBluetoothAdapter().isEnabled()) {
            if (getActivity().getFragmentManager().findFragmentByTag(EnableBluetoothDialog.TAG) == null) {
                EnableBluetoothDialog.newInstance(this).show(getActivity().getFragmentManager(), EnableBluetoothDialog.TAG);
            }
        }

        // Prepare the progressing images
        int[] resourceIds = new int[3];
        resourceIds[0] = R.drawable.advertising_v02_state1;
        resourceIds[1] = R.drawable.advertising_v02_state2;
        resourceIds[2] = R.drawable.advertising_v02_state3;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes each frame at a quarter of its width and height: a 400x400 image becomes
        // 100x100, one sixteenth of the pixels.
        options.inSampleSize = 4;

        Bitmap bitmap0 = BitmapFactory.decodeResource(getResources(), resourceIds[0], options);
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), resourceIds[1], options);
        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), resourceIds[2], options);

        // These three frames cycle in the status image while a scan runs.
        final Drawable[] drawables = {
                new BitmapDrawable(Resources.getSystem(), bitmap0),
                new BitmapDrawable(Resources.getSystem(), bitmap1),
                new BitmapDrawable(Resources.getSystem(), bitmap2)
        };

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button decides on OTA_Main's reported scanning state, not on whether
                // scanCountDown exists.
                if (ota_main.getScanningState()) {
                    // CountDown finish, scan finish, modify button text.
                    if (scanCountDown != null) {
                        // Cancelling stops this timer's onFinish from running later and resetting
                        // the button after a new scan has started.
                        scanCountDown.cancel();
                        scanCountDown = null;
                    }

                    if (ota_main != null) {
                        ota_main.stopScan();
                    }

                    scanButton.setText("Scan");
                    statusImgView.setVisibility(View.INVISIBLE);

                    for (BluetoothDevice bleDevice : leDeviceListAdapter.returnDevices()) {
                        ota_main
                                .getBluetoothAdapter()
                                .getRemoteDevice(bleDevice.getAddress());
                    }
                } else {
                    // CountDown start, scan start, modify button text.
                    leDeviceListAdapter.clear();
                    // Each new scan starts from an empty list. Bonded devices are added first with
                    // rssi 0, because they come from the adapter's bonded set and not from a scan
                    // result.
                    leDeviceListAdapter.notifyDataSetChanged();
                    // Add paired device to the list
                    pairedDevices = ota_main.getBluetoothAdapter().getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice pairedDevice : pairedDevices) {
                            leDeviceListAdapter.addDevice(
                                    pairedDevice,
                                    0,
                                    pairedDevice.getName());
                            ota_main
                                    .getBluetoothAdapter()
                                    .getRemoteDevice(pairedDevice.getAddress());
                        }
                    }

                    // At this point the count covers only the bonded devices, since no scan result
                    // has arrived yet.
                    devicesnumber.setText(getListAdapter().getCount() + " devices");

                    if (ota_main != null) {
                        ota_main.startScan();
                    }
                    scanButton.setText("Stop");
                    statusImgView.setVisibility(View.VISIBLE);

                    // Start the scan countdown and animate the status image.
                    scanCountDown = new CountDownTimer(scanTime, 200) {
                        // Frame index kept across ticks; it runs 1, 2, 0, 1, 2 and so on, so the
                        // first tick shows the second image. About 14000 / 200 = 70 ticks run per
                        // scan.
                        int frame = 0;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            frame++;
                            if (frame > 2) {
                                frame = 0;
                            }

                            // The fragment's view can be gone if the screen was left during the
                            // scan, so the image is changed only while the view still exists.
                            if (getView() != null) {
                                statusImgView.setImageDrawable(drawables[frame]);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Skipped when a device was picked during the scan, so the timer's end
                            // does not stop scanning in that case.
                            if (!enteredUpdate)
                                ota_main.stopScan();

                            scanButton.setText("Scan");
                            statusImgView.setVisibility(View.INVISIBLE);
                        }
                    };
                    scanCountDown.start();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen always stops scanning; scanCountDown keeps running, and its onFinish
        // still resets the button text.
        ota_main.stopScan();
    }

    /**
     * Set once the fragment is detached; the Bluetooth reset flow checks it before it starts its
     * success thread.
     */
    private boolean onDetached = false;
    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach()");
        super.onDetach();

        onDetached = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the OTA_Main that was created in onCreate or rebuilt in onEnableBluetooth.
        ota_main.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);

        // The items are kept in fields so that onResume, onOptionsItemSelected and the challenge
        // listener in onPrepareOptionsMenu can change their icons and visibility later.
        showSpeedMode = menu.findItem(R.id.speed_mode);
        slowUpdateMode = menu.findItem(R.id.slow_updating);
        fastUpdateMode = menu.findItem(R.id.fast_updating);
        DecryptionMode = menu.findItem(R.id.decryption_mode);

        miEnableFlowSelection = menu.findItem(R.id.enable_flow_selection);
        miDisableFlowSelection = menu.findItem(R.id.disable_flow_selection);

        miEnableAutoConnect = menu.findItem(R.id.enable_auto_connect);
        miDisableAutoConnect = menu.findItem(R.id.disable_auto_connect);

        // Check the speed mode settings.
        if (MainActivity.sharedPref.getInt(getString(R.string.speed_mode), 1) == 0) {
            showSpeedMode.setIcon(R.drawable.slow_icon_100);
            slowUpdateMode.setVisible(false);
            fastUpdateMode.setVisible(true);
        } else {
            showSpeedMode.setIcon(R.drawable.fast_icon_100);
            slowUpdateMode.setVisible(true);
            fastUpdateMode.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        Intent intentRecord_MainActivity = new Intent(getActivity(), BleLogMonitor.class);

        switch (id) {
            case R.id.decryption_mode:
                DecryptionModeDialog dialog = DecryptionModeDialog.newInstance(new DecryptionModeDialog.onClickListener() {
                    @Override
                    public void onOK(String key) {
                        // An empty key removes the stored key; otherwise all spaces are stripped,
                        // so "AB CD 12" is passed on as "ABCD12".
                        if ("".equals(key)) {
                            ota_main.DeleteDecryptionKey();
                        } else {
                            ota_main.SetDecryptionKey(key.replaceAll(" ", ""));
                        }

                        Log.i(TAG, "Pressed OK");
                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "Pressed Cancel");
                    }
                });
                // Not cancelable, so the dialog closes only through its own OK or Cancel buttons.
                dialog.setCancelable(false);
                dialog.show(getActivity().getSupportFragmentManager(), DecryptionModeDialog.TAG);
                break;

            case R.id.enable_flow_selection:
                // OTA_Main keeps the flow-selection setting itself, while auto-connect below is
                // kept in shared preferences; each pair of items shows only the option that
                // switches to the other state.
                ota_main.enableFlowSelection(true);

                miEnableFlowSelection.setVisible(false);
                miDisableFlowSelection.setVisible(true);
                break;
            case R.id.enable_auto_connect:
                // Stored as 1 for enabled and 0 for disabled; commit writes the value
                // synchronously before the items switch.
                MainActivity.editor.putInt(getString(R.string.auto_connection_mode), 1);
                MainActivity.editor.commit();

                miEnableAutoConnect.setVisible(false);
                miDisableAutoConnect.setVisible(true);
                break;
            case R.id.disable_flow_selection:
                ota_main.enableFlowSelection(false);

                miEnableFlowSelection.setVisible(true);
                miDisableFlowSelection.setVisible(false);
                break;
            case R.id.disable_auto_connect:
                MainActivity.editor.putInt(getString(R.string.auto_connection_mode), 0);
                MainActivity.editor.commit();

                miEnableAutoConnect.setVisible(true);
                miDisableAutoConnect.setVisible(false);
                break;
            case R.id.slow_updating:
                showSpeedMode.setIcon(R.drawable.slow_icon_100);
                // The speed choice goes to both OTA_Main and preferences, 0 for slow and 1 for
                // fast, so onResume and the menu callbacks later show the same mode.
                ota_main.SpeedModeSetting(0);
                MainActivity.editor.putInt(getString(R.string.speed_mode), 0);
                MainActivity.editor.commit();
                break;
            case R.id.fast_updating:
                showSpeedMode.setIcon(R.drawable.fast_icon_100);
                ota_main.SpeedModeSetting(1);
                MainActivity.editor.putInt(getString(R.string.speed_mode), 1);
                MainActivity.editor.commit();
                break;
            case R.id.stop_recording:
                // logClosed decides whether choosing a device starts a new log file;
                // Log.SetLogRecording switches the library's own recording.
                logClosed = true;

                Log.SetLogRecording(false);
                break;
            case R.id.logcat_recording:
                logClosed = false;

                Log.i(TAG, "start log-recording, version: " + getResources().getText(R.string.dialog_version));
                Log.SetLogRecording(true);
                break;
            case R.id.mac_filtering:
                MACAddressFilterDialog addressfilterdialog = MACAddressFilterDialog.newInstance();
                addressfilterdialog.setListener(new MACAddressFilterDialog.AddressFilterListener() {
                    @Override
                    public void OK(List<String> AddressList) {
                        // The list is copied into a new ArrayList; an empty list turns filtering
                        // off, because the scan callback filters only when size() > 0.
                        FilteredAddress = new ArrayList<String>(AddressList);
                    }

                    @Override
                    public void Cancel() {

                    }
                });
                addressfilterdialog.setCancelable(false);
                addressfilterdialog.show(getActivity().getSupportFragmentManager(), MACAddressFilterDialog.TAG);
                break;
            case R.id.reset_bluetooth:
                Log.i(TAG, "Reset bluetooth switch.");

                // disable() only requests the change and the adapter powers down asynchronously,
                // which is why re-enabling is attempted over the next 3 seconds.
                boolean result = ota_main.getBluetoothAdapter().disable();

                Log.i(TAG, "Off result: " + result);

                // Prepared here but started only if the adapter is back on after 3 seconds; it
                // sends message 1 so that mHandler shows the success dialog.
                Thread mthread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 1;

                        mHandler.sendMessage(msg);
                    }
                });

                Toast.makeText(getActivity().getBaseContext(), "Bluetooth Resetting, please wait for 3 seconds.", Toast.LENGTH_SHORT).show();

                // Ticks roughly every 600 ms for 3000 ms, about five ticks, and each tick that
                // still finds the adapter off requests enable() again.
                new CountDownTimer(3000, 600) {
                    @Override
                    public void onTick(long l) {
                        if (!ota_main.getBluetoothAdapter().isEnabled()) {
                            Log.i(TAG, "Try to open bluetooth...");
                            ota_main.getBluetoothAdapter().enable();
                        }
                    }

                    @Override
                    public void onFinish() {
                        Log.i(TAG, "On result: " + ota_main.getBluetoothAdapter().isEnabled());

                        if (ota_main.getBluetoothAdapter().isEnabled()) {
                            // After detach no success thread starts, because showing the dialog
                            // needs getActivity().
                            if (!onDetached) {
                                mthread.start();
                            }
                        } else {
                            // The failure toast's text is turned red through its message view.
                            Toast still_fail_toast = Toast.makeText(getActivity().getBaseContext(), R.string.reset_bt_still_fail, Toast.LENGTH_LONG);
                            TextView still_fail_v = still_fail_toast.getView().findViewById(android.R.id.message);
                            still_fail_v.setTextColor(Color.RED);
                            still_fail_toast.show();
                        }
                    }
                }.start();
                // Returns true at once, so the default handling in super does not run for this
                // item.
                return true;
            case R.id.action_settings:
                // The settings item shows the version string in an ErrorDialog whose dismiss
                // callback does nothing.
                ErrorDialog version_diag = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                    @Override
                    public void onDismiss() {

                    }
                }, R.string.dialog_version, true);

                version_diag.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment, and messages from the reset thread are handled there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1, sent by the Bluetooth reset flow, is handled.
            if (msg.what == 1) {
                ErrorDialog suc_diag = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
                    @Override
                    public void onDismiss() {
                    }
                }, R.string.dialog_reset_bluetooth_successfully, true);

                suc_diag.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Creates the adapter only once; later service connections leave the existing list and its
     * refresh timestamp untouched.
     */
    private void listViewInit() {
        if (leDeviceListAdapter == null) {
            leDeviceListAdapter = new BleDevicesAdapter(getActivity().getBaseContext());
            setListAdapter(leDeviceListAdapter);
            refreshTimeStamp = System.currentTimeMillis();
        }
    }

    /**
     * Guards autoIntoUpdate: set when the automatic click fires and cleared in onResume.
     */
    private boolean clicked = false;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter directly; if it yields a null device, nothing happens.
        final BluetoothDevice device = leDeviceListAdapter.getDevice(position);
        if (device == null) return;

        // Stops a running scan countdown from ending the scan when it finishes.
        enteredUpdate = true;

        bleDevice = device;

        Log.i(TAG, "A device has been choice, name: " + device.getName() + ", address: " + device.getAddress());

        isPaired = false;

        // Normal mode
        CONNECTION_MODE = UNKNOWN_CONNECTION_MODE;
        // Bond state 10 is BluetoothDevice.BOND_NONE; a device that is bonded or bonding leaves
        // CONNECTION_MODE at UNKNOWN.
        if (device.getBondState() == 10) {
            CONNECTION_MODE = NORMAL_CONNECTION_MODE;
        }

        // The list is emptied before leaving, so after returning the user starts again from an
        // empty list.
        leDeviceListAdapter.clear();
        leDeviceListAdapter.notifyDataSetChanged();

        // Log-recording
        if (!logClosed) {
            try {
                // "logcat -c" clears the existing logcat buffer before a new log file is named; if
                // the command fails, the exception is only printed.
                Runtime.getRuntime().exec("logcat -c");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The file name is a timestamp in the pattern yyyy-MM-dd_HHmmss, taken in the default
            // time zone.
            String FileName = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());

            ble.setFileName(FileName);

            ble.setStartRecoringFlag(true);
        }

        MainActivity.enterOnce = 0;

        // The device name and address reach UpdateActivity as the DEVICE_NAME and DEVICE_ADDRESS
        // extras, after MainActivity.enterOnce has been reset to 0.
        Intent update = new Intent(getActivity(), UpdateActivity.class);
        update.putExtra("DEVICE_NAME", device.getName());
        update.putExtra("DEVICE_ADDRESS", device.getAddress());

        startActivity(update);
    }

    @Override
    public void onEnableBluetooth() {
        Log.i(TAG, "enable bluetooth");
        // enable() only starts powering on; the thread below waits for the adapter to actually
        // report enabled.
        ota_main.getBluetoothAdapter().enable();

        // Polling runs on a background thread every 100 ms until the adapter reports enabled. Only
        // then is a new OTA_Main built on the UI thread, once the old one has let go of the service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops with 100 ms sleeps and no upper bound, so an adapter that takes 1.5 s to
                // power on logs about 15 "still Disabled" lines.
                while (!ota_main.getBluetoothAdapter().isEnabled()) {
                    try {
                        Log.i(TAG, "BT is still Disabled");
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The rebuilt OTA_Main's callback only registers the scan listener again, because
                // the list adapter already exists from the first connection.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // OTA_Main
                        ota_main.onDestroy();
                        ota_main = new OTA_Main(getActivity(), new ServiceConnectionListener() {

                            @Override
                            public void onServiceConnected() {
                                initializeScanner();
                            }

                            @Override
                            public void onServiceDisconnected() {
                                // Nothing to do here.
                            }
                        });
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCancel() {
        // Declining to enable Bluetooth closes the hosting activity.
        getActivity().finish();
    }

    /**
     * Removes a device's bond by calling BluetoothDevice's hidden removeBond method through
     * reflection with no arguments; any failure, such as the method being missing, is only
     * printed.
     */
    public static void unpairDevice(BluetoothDevice device) {
        try {
            device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Looked up here because onPrepareOptionsMenu runs each time the menu is about to show;
        // the start-recording item is hidden every time.
        logRecordingOpen = menu.findItem(R.id.logcat_recording);
        logRecordingClose = menu.findItem(R.id.stop_recording);

        // logcat-recording
        logRecordingOpen.setVisible(false);

        // Check the speed mode settings.
        if (MainActivity.sharedPref.getInt(getString(R.string.speed_mode), 1) == 0) {
            showSpeedMode.setIcon(R.drawable.slow_icon_100);
            slowUpdateMode.setVisible(false);
            fastUpdateMode.setVisible(true);
        } else {
            showSpeedMode.setIcon(R.drawable.fast_icon_100);
            slowUpdateMode.setVisible(true);
            fastUpdateMode.setVisible(false);
        }

        // The first menu preparation starts the KakushiWaza challenge with the arguments 3 and 5,
        // and each later preparation calls counting() instead. On Success the hidden
        // flow-selection and auto-connect items are toggled.
        if (!kakushiWaza.isStarted()) {
            kakushiWaza.start(3, 5, new KakushiWaza.KakushiWazaListener() {
                @Override
                public void Success() {
                    Log.i(TAG, "KakushiWaza challenge success.");
                    // Only the item that switches away from the current state is toggled: with
                    // flow selection off, the enable item shows or hides; with it on, the disable
                    // item does.
                    if (!ota_main.getEnableFlowSelection()) {
                        if (!miEnableFlowSelection.isVisible()) {
                            miEnableFlowSelection.setVisible(true);
                        } else {
                            miEnableFlowSelection.setVisible(false);
                        }
                    } else {
                        if (!miDisableFlowSelection.isVisible()) {
                            miDisableFlowSelection.setVisible(true);
                        } else {
                            miDisableFlowSelection.setVisible(false);
                        }
                    }

                    // Auto-connect defaults to 0 (off) when unset, while speed mode defaults to 1.
                    if (MainActivity.sharedPref.getInt(getString(R.string.auto_connection_mode), 0) == 0) {
                        if (!miEnableAutoConnect.isVisible()) {
                            miEnableAutoConnect.setVisible(true);
                        } else {
                            miEnableAutoConnect.setVisible(false);
                        }
                    } else {
                        if (!miDisableAutoConnect.isVisible()) {
                            miDisableAutoConnect.setVisible(true);
                        } else {
                            miDisableAutoConnect.setVisible(false);
                        }
                    }
                }

                @Override
                public void Failed() {
                    Log.i(TAG, "KakushiWaza challenge has failed.");
                }
            });
        } else {
            kakushiWaza.counting();
        }
    }

    /**
     * Runs after every service connection and on every resume: it clears the MAC filter each time
     * and registers otaMainScanListener on the current ota_main.
     */
    private void initializeScanner() {
        Log.i(TAG, "initializeScanner()");

        // An empty filter list makes the scan callback accept every device.
        FilteredAddress = new ArrayList<String>();
        // Initialized the scanner.
        Log.i(TAG, "ota_main!=null: " + (ota_main != null));
        ota_main.setOTAMainScanListener(otaMainScanListener);
    }

    private void initializeLogFile() {
        // Logs are kept in an OTALog folder at the root of external storage, which is created
        // along with any missing parent folders.
        String OTALogPath = Environment.getExternalStorageDirectory().toString() + "/OTALog/";

        File OTALog = new File(OTALogPath);
        if (!OTALog.exists()) {
            OTALog.mkdirs();
        }

        Log.i(TAG, "OTALogPath: " + OTALogPath);

        File dir = new File(OTALogPath);
        Log.i(TAG, "directory: true, path: " + dir.getAbsolutePath());
        // listFiles() returns null when the path is not a readable directory, and in that case no
        // pruning happens.
        File[] files = dir.listFiles();

        Log.i(TAG, "files: " + (files != null));
        if (files == null) {
            return;
        }
        // Counts only files whose names begin with the log prefix; other files in the folder do
        // not count toward the limit.
        int OTALogCount = 0;
        for (int a = 0; a < files.length; a++) {
            // Log files are recognised by the fixed 11-character prefix "TalnevikLog".
            if ("TalnevikLog".equals(files[a].getName().substring(0, 11))) {
                OTALogCount++;
            }
        }

        Log.i(TAG, "File amount: " + OTALogCount);

        // Pruning starts at 10 matching files and deletes one file per call, so 12 logs become 11
        // after one run.
        if (OTALogCount >= 10) {
            // Initialize file name.
            String deletePendingStr = "TalnevikLog_9999-99-99_999999.log";

            // Finds the oldest log by keeping the name with the smallest number; the sentinel
            // starts at the largest possible value, so any real log replaces it.
            for (int a = 0; a < files.length; a++) {
                String name = files[a].getName();
                if ("TalnevikLog".equals(name.substring(0, 11))) {
                    // Log names are expected as "TalnevikLog_yyyy-MM-dd_HHmmss.log". Cutting the
                    // first 11 characters and the last 4 (".log"), then removing dashes and
                    // underscores, leaves a 14-digit number. For the sentinel,
                    // "TalnevikLog_9999-99-99_999999.log" gives 99999999999999. The fields run from
                    // most to least significant, so a smaller number means an older file, and 14
                    // digits fit easily in a long.
                    String getNumberStr = name.substring(11, name.length() - 4).replaceAll("-", "").replaceAll("_", "");

                    String tempNumberStr = deletePendingStr.substring(11, deletePendingStr.length() - 4).replaceAll("-", "").replaceAll("_", "");

                    Log.i(TAG, "getNumberStr: " + getNumberStr + ", tempNumberStr: " + tempNumberStr);

                    long getNumberStrLong = Long.valueOf(getNumberStr);
                    long tempNumberStrLong = Long.valueOf(tempNumberStr);

                    // The comparison is strictly smaller, so for equal numbers the file found
                    // first in listFiles() order is kept; 10000000000000 against the sentinel's
                    // 99999999999999 replaces the sentinel.
                    if (getNumberStrLong < tempNumberStrLong)
                        deletePendingStr = name;
                }
            }

            // Delete old file.
            boolean deleteResult = ( new File(OTALogPath + deletePendingStr) ).delete();

            // delete() returns false rather than throwing when the file cannot be removed, and the
            // result is only logged.
            Log.i(TAG, "File <" + deletePendingStr + "> delete result: " + deleteResult);
        }
    }

    public static void setDelayAndScan(long directedScanDelayTime, BluetoothDevice targetDevice) {
        // Not support yet.
    }
}
