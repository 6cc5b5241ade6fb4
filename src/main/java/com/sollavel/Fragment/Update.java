/*
 * Runs a firmware over-the-air update of one BLE device through the shared OTA_Main object, which
 * newInstance stores in a static field before the fragment exists. onCreate holds a wake lock,
 * starts two one-second loops (a status countdown and a Bluetooth-adapter watcher), registers this
 * fragment's listeners on OTA_Main and binds its BLE service. From then on the library's callbacks
 * drive the screen: scan results pick and connect the target, onConnected arms a discovery
 * timeout, onRemoteDeviceInformationChecked prepares the file buttons for flow 1, 2 or 3, the
 * start button calls startUpdate, and onProcedureFinished reports the result or moves cyclic auto
 * update to its next file. Between onPause and onResume, results go to a notification and onResume
 * replays them as dialogs; onDestroy cancels the loops and detaches every listener.
 */
package com.sollavel.Fragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnevik.ota_library.Ble.BleServiceListener;
import com.talnevik.ota_library.OTA.ErrorReportListener;
import com.talnevik.ota_library.OTA.NotificationListener;
import com.talnevik.ota_library.OTA.OTAMainScanListener;
import com.talnevik.ota_library.OTA.OTA_Main;
import com.talnevik.ota_library.OTA.ProcedureListener;
import com.talnevik.ota_library.OTA.ServiceConnectionListener;
import com.talnevik.ota_library.OTA.TransferringDirectionListener;
import com.talnevik.ota_library.OTA.Uuid;
import com.talnevik.ota_library.OTA.UuidManager;
import com.talnevik.ota_library.Tools.KakushiWaza;
import com.talnevik.ota_library.Tools.Log;
import com.sollavel.Dialog.ChooseOTAModeDialog;
import com.sollavel.Dialog.ControllableErrorDialog;
import com.sollavel.Dialog.ErrorDialog;
import com.sollavel.Dialog.FlowSelectionDialog;
import com.sollavel.FileChooser.FileChooser;
import com.sollavel.FileChooser.FileChooser2;
import com.sollavel.Log.BleLogMonitor;
import com.sollavel.MainActivity;
import com.sollavel.R;
import com.sollavel.UpdateActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Update extends Fragment {

	
	/**
	 * Log tag, also used as the wake-lock tag and as the back-stack name when the Setting screen
	 * is opened.
	 */
	private static final String TAG = "Update";
	
	/**
	 * Argument keys used by newInstance and read back in onCreate.
	 */
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private String deviceName;
	private String deviceAddress;
	private ImageView imgConnect;
	private Button btnChooseFile;
	private Button btnChooseFile2;
	private Button btnStartUpdate;
	private View viewMainView;
	/**
	 * Refilled from the adapter's bonded devices on each disconnect, so the target can be
	 * reconnected directly when it is bonded.
	 */
	public static Set<BluetoothDevice> pairedDevices;
	/**
	 * While true, the countDown loop shows an increasing seconds counter beside the loading
	 * spinner; it is cleared once the main view is revealed.
	 */
	private boolean progressCdFlag = true;
	/**
	 * Set by onServiceDiscovered; onResume refreshes the file and start buttons only after
	 * services have been discovered.
	 */
	private boolean isServiceDiscover = false;
	//From OTA_Main Library
	private static OTA_Main ota_main;
	/**
	 * Screen-dim wake lock acquired in onCreate and released in onDestroy.
	 */
	private PowerManager.WakeLock wl;
	private BluetoothGattService OTAService;
	private BluetoothGattCharacteristic writeCodeChar;
	/**
	 * Set in onDestroy so timeout threads and the transfer-direction listener stop touching the UI
	 * of a destroyed fragment.
	 */
	private boolean onDestroyed = false;
	/**
	 * The service-discovery timeout in onConnected is armed only on the first connection of this
	 * fragment; later reconnects skip it.
	 */
	private boolean isFirstConnect = true;
	private TextView tvService;
	private TextView tvResp;
	private TextView tvWrite;
	private TextView tvError;
	private TextView tvConnectedDeviceName;
	private TextView tvConnectedMacAddress;
	private ProgressBar pgbProgress;
	/**
	 * Static so the static updateStatusBar can write to it without a fragment reference.
	 */
	public static TextView tvStatusBar;
	private ProgressBar pgbLoading;
	private TextView tvPercent;
    /**
     * Set when the discovery CountDownTimer ticks and cleared when it finishes; while true,
     * onConnected does not start a second timer.
     */
    private boolean serviceDiscoverCountDownFlag = false;
    public CountDownTimer discoverServiceCountDown;
	private NotificationCompat.Builder builder;
	private PendingIntent contentIntent;
    /**
     * Becomes true once startUpdate accepts the request; after a reconnect, a device-ready report
     * then restarts the transfer automatically instead of waiting for the button.
     */
    private boolean startUpdatingFlag = false;
    private NotificationManager manager;
    private Bitmap largeIcon;
    public static byte [] byteMatchToLock = new byte[3];
    private MenuItem slowUpdateMode;
    private MenuItem fastUpdateMode;
    private MenuItem showSpeedMode;
    private Intent notificationIntent;
    public static int OTAmode = 0; // mode reported by onRemoteDeviceInformationChecked
    /**
     * Adapter state last seen by rBleSwitchChecker, true meaning on; it turns an on/off change
     * into a one-time action rather than a per-second one.
     */
    private boolean bleSwitchStatus = true;
    /**
     * Static flag raised by rBleSwitchChecker when it first sees the adapter off; initialVariables
     * lowers it.
     */
    public static boolean RecoverGatt = false;
    private boolean STANDARD_OTA_EXIST = false;
    private boolean OTA_EXIST = false;
    private boolean THREE_BYTE_EXIST = false;;
	private TextView cdProgress;
	/**
	 * Set when the Setting screen is opened, so onActivityCreated on return only refreshes the
	 * UUID labels and then clears it.
	 */
	private boolean enteredSetting = false;
	/**
	 * Outcome of the last onProcedureFinished; onResume uses it to choose between the success and
	 * failure dialog for an update that completed while paused.
	 */
	private boolean saveLastFirmVerChkResult = false;
	/**
	 * Static, read through getTheDeviceAddrWhichHadConnected. onCreate assigns it from the
	 * arguments, but initialVariables, called later in onCreate, resets it to empty, so it holds
	 * an address after a scan result matches the target.
	 */
	private static String currentConnectTargetAddress = "";
	/**
	 * Delay in milliseconds between the connect retries run by connectionTimeoutCountDown.
	 */
	private long fstConnRetryCountdownTime = 11000;
	/**
	 * Created by onProcedureEnd; dismissed on reconnect, when the Bluetooth reset prompt appears,
	 * or by onResume before showing the final result.
	 */
	private ErrorDialog procedureEndDialog;
	private ErrorDialog slowModeChangeNotificationDialog;
	private MenuItem miCycleMode;
	/**
	 * Set true by the first disconnect; onServiceConnected then no longer arms the
	 * first-connection retry and timeout loop.
	 */
	private boolean continueOnDisconnectedProcedure = false;
	/**
	 * True while cyclic auto OTA is on: each successful finish advances to the next file and
	 * disconnects so the next cycle starts on reconnect.
	 */
	private boolean cyclicAutoUpdate = false;
	/**
	 * Files for cyclic mode; in flow 2 list 1 holds Lib files and list 2 App files, and equal
	 * indexes are imported together as slots 1 and 2.
	 */
	private List<File> CyclicAutoUpdateFileList1;
	private List<File> CyclicAutoUpdateFileList2;
	private boolean startConnectFlag = false;
	private boolean remoteSevereErrorOccurred = false; // set on severe error reports; suppresses automatic reconnection after a disconnect.
	List<byte[]> recordDataTransferred;
	private boolean cyclicAutoUpdateNextPhaseFlag = false;
	/**
	 * Seconds counted by countDown since the reconnect countdown started; on each multiple of 30
	 * the Bluetooth reset step runs.
	 */
	private int disconnectedCountDownTimer = 0;
	/**
	 * Seconds shown next to the loading spinner while progressCdFlag is true.
	 */
	private int progressCdCounter = 0;
	private StringBuilder saveFiledataBuilder;
	private List<BluetoothDevice> scannedDeviceList;
	/**
	 * Seconds the adapter has been seen off by rBleSwitchChecker; it drives the status text and
	 * the 30-second re-enable.
	 */
	private int timerCounter = 0;
	private TextView tvCyclicAutoOTAMessage;
	/**
	 * Index of the next file pair in cyclic mode; it wraps to 0 after the last file and then
	 * TotalCycleCounter counts a full pass.
	 */
	private int CyclicAutoUpdateCounter = 0;
	private int TotalCycleCounter = 0;
	private boolean isActiveDisconnect = false;
	/**
	 * True while the Bluetooth reset dialog is showing; rBleSwitchChecker skips its recovery steps
	 * until the dialog is dismissed.
	 */
	private boolean btResetDialogPopped = false;
	/**
	 * Cancelled and cleared by both thread-removal helpers.
	 */
	public CountDownTimer firstScanAndReconnect;
	public CountDownTimer secondScanAndReconnect;
	/**
	 * Last flow 2 status other than UPDATE_IS_COMPLETE; the start button uses it to label which
	 * binary is loading.
	 */
	private int OTAFlow2Status = OTA_Main.ENABLING_OTA_FUNCTION;
	/**
	 * Each counter is 1 while its severe-error dialog is on screen, so a repeated report of the
	 * same code does not stack dialogs; the dialog's dismiss lowers it again.
	 */
	private int severeDialog01Popped = 0;
	private int severeDialog02Popped = 0;
	private int severeDialog03Popped = 0;
	private int severeDialog04Popped = 0;
	private int severeDialog05Popped = 0;
	/**
	 * Reconnect-failure step to replay in onResume: 1 shows the Bluetooth reset prompt, 2 the
	 * reconnection-failed prompt; 0 means nothing pending, and onConnected resets it to 0.
	 */
	private int reconnFailedNotifyTriggerPhase = 0;
	/**
	 * While true, countDown shows the reconnect countdown and counts toward the reset step;
	 * onConnected and PopTheResetBlutoothDialog clear it.
	 */
	private boolean startCountDownFlag = false;
	/**
	 * Speed mode kept in shared preferences, 0 for slow and 1 for fast, defaulting to 1.
	 */
	private int SPEED_MODE;
	/**
	 * Per-address advertising-interval statistics, filled by the scan listener only in cyclic mode
	 * and logged after each successful cycle.
	 */
	private Map<String, CyclicOTAInfo> advIntervalRecorder;
	private TextView tvStatusProgress;
	/**
	 * One dialog reused for repeated error code 35 reports; code 36 or its OK button clears it.
	 */
	private ControllableErrorDialog preserveDataErrorDialog;
	private static final String preserveDataInformation = "Preserve Data Info.";
	public static boolean lockBackPressed = false;
	private ErrorDialog severeErrorDialog01;
	private ErrorDialog severeErrorDialog02;
	private ErrorDialog severeErrorDialog03;
	private ErrorDialog severeErrorDialog04;
	private ErrorDialog severeErrorDialog05;
	private MenuItem miLogRecordingOpen;
	private MenuItem miLogRecordingClose;
	/**
	 * Kept so onConnected and onServiceDiscovered can dismiss the timeout dialogs raised by
	 * hTimeoutChecker.
	 */
	ErrorDialog connectionTimeoutDialog;
	ErrorDialog serviceDiscoveryTimeoutDialog;

	/**
	 * Static; while true, onResume skips its pause handling, then resets it to false.
	 */
	public static boolean fileChoosing = false;
	/**
	 * Drives the menu sequence in onPrepareOptionsMenu that shows or hides the cycle-mode menu
	 * items.
	 */
	private KakushiWaza kakushiWaza;
	private MenuItem miCloseCycleMode;
	
	/**
	 * Puts the OTA_Main into the static field before creating the fragment, because onCreate uses
	 * it at once; the name and address go into the arguments bundle. Every instance shares the
	 * OTA_Main of the latest call.
	 */
	public static Update newInstance(OTA_Main Ota_main,String deviceName ,String deviceAddress){
		Update.ota_main = Ota_main;
		Update fragment = new Update();
		Bundle args = new Bundle();
		args.putString(EXTRAS_DEVICE_NAME, deviceName);
        args.putString(EXTRAS_DEVICE_ADDRESS, deviceAddress);
        fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Setup order matters: arguments first, then the wake lock and both one-second loops, then
	 * newProcedure before the listeners are attached, then the service bind, stopping any leftover
	 * scan, and finally initialVariables and initialNotification, whose builder the callbacks use
	 * later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        kakushiWaza = new KakushiWaza();

		if (getArguments() != null){
            deviceName = getArguments().getString(EXTRAS_DEVICE_NAME);
            deviceAddress = getArguments().getString(EXTRAS_DEVICE_ADDRESS);
            currentConnectTargetAddress = deviceAddress;
		}


		PowerManager mgr = (PowerManager) this.getActivity().getSystemService(Context.POWER_SERVICE);
		// The lock keeps the screen at least dim for the whole procedure; onDestroy releases it.
		this.wl = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		this.wl.acquire();

        MainActivity.intoUpdate = true;
        // The adapter watcher starts one second later and reposts itself every second until
        // onDestroy removes it.
        hBleSwitchChecker.postDelayed(rBleSwitchChecker, 1000);
        SPEED_MODE = MainActivity.sharedPref.getInt(
        		getString(R.string.speed_mode),
				1);

        // Starts the countDown loop at once; it reposts itself each second on timerTaskHandler.
        timerTaskHandler.post(countDown);
        recordDataTransferred = new ArrayList<>();
        scannedDeviceList = new ArrayList<>();
		Log.i(TAG, "Starting new procedure");
        // Resets the library procedure before this fragment's listeners are registered, so
        // callbacks start from a fresh state.
        ota_main.newProcedure();
 		ota_main.enableToKeepPublicAddress();
 		ota_main.setOTAMainScanListener(otaMainScanListener);
 		ota_main.setBleServiceListener(bleServiceListener);
		ota_main.setErrorReportListener(errorReportListener);
		ota_main.setOTAMainProcedureListener(procedureListener);
		ota_main.setServiceConnectionListener(serviceConnectionListener);
		ota_main.setTransferringDirectionListener(transferringDirectionListener);
		ota_main.setNotificationListener(notificationListener);
		this.bindBleService();

		// A scan left running by the previous screen is stopped; the connect retry loop in
		// onServiceConnected starts scanning again.
		if (ota_main.getScanningState()){
			Log.v(TAG, "Stop scanner");
			ota_main.stopScan();
		}

		// Resets flags to their start values, including currentConnectTargetAddress, which was
		// assigned just above.
		this.initialVariables();
		this.initialNotification();
	}

	/**
	 * Only inflates the layout and keeps view references; nothing is shown until the device is
	 * ready.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_update, container,
				false);
		imgConnect = view.findViewById(R.id.connect);
		btnChooseFile = view.findViewById(R.id.choosefile);
		btnChooseFile2 = view.findViewById(R.id.choosefile2);
		btnStartUpdate = view.findViewById(R.id.startupdate);
		tvError = view.findViewById(R.id.error);
		tvService = view.findViewById(R.id.serviceid);
		tvResp = view.findViewById(R.id.respcharid);
		tvWrite = view.findViewById(R.id.writecodeid);
		tvConnectedDeviceName = view.findViewById(R.id.connected_device_name);
		tvConnectedMacAddress = view.findViewById(R.id.connected_device_mac_address);
		tvCyclicAutoOTAMessage = view.findViewById(R.id.cyclic_auto_ota_message);
		pgbProgress = view.findViewById(R.id.progress);
		tvStatusBar = view.findViewById(R.id.status_bar);
		pgbLoading = view.findViewById(R.id.progressbar);
		viewMainView = view.findViewById(R.id.mainview);
		tvPercent = view.findViewById(R.id.percent);
		cdProgress = view.findViewById(R.id.progressbar_cd);
		tvStatusProgress = view.findViewById(R.id.progressbar_status_msg);
		return view;
	}

	/**
	 * Chooses among three starts: settings changed elsewhere (recoverScreen), coming back from the
	 * Setting screen (relabel UUIDs), or a fresh start with the main view hidden until discovery.
	 * Then wires the file and start buttons.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        /**
		* This flag is used for detect whether user updated setting or not
        * */
        long modified = MainActivity.sharedPref.getInt(
				getString(R.string.setting_modified), 0);
		tvPercent.setVisibility(View.INVISIBLE);
		btnChooseFile2.setVisibility(View.INVISIBLE);
		Log.i(TAG, "flow1SettingModified: " + modified);

		// The preference value is nonzero once settings were modified; returning from Setting is
		// checked by enteredSetting instead.
		if (modified != 0 && !enteredSetting){
			this.recoverScreen();
		} else if (enteredSetting){
            // Posted to the main looper so the labels are set after the view hierarchy is
            // attached.
            new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    check3byteUUID();
                }
            });
			enteredSetting = false;
		} else {
			// start to initial UI
			viewMainView.setVisibility(View.INVISIBLE);
		}

		btnChooseFile.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The initial folder for the chooser is the first line of FLOWn_fc1.config in the
				// app's external files directory, where n is the current flow type; without that
				// file it falls back to "sdcard/ ".
				String configFilePath1_OptionCase = getActivity().getBaseContext().getExternalFilesDir(null).getPath()+"/FLOW"+String.valueOf(ota_main.getFlowType())+"_fc1.config";
				File f1 = new File(configFilePath1_OptionCase);
				Intent intent = new Intent(getActivity(), FileChooser.class);
				ArrayList<String> x = new ArrayList<String>();
				x.add(".bin");
				x.add(".BIN");
				intent.putStringArrayListExtra("filterFileExtension", x);
				if (f1.exists()){
					try {
						BufferedReader FLOW_config = new BufferedReader(new InputStreamReader(new FileInputStream(configFilePath1_OptionCase)));
						intent.putExtra("EXTRA_INITIAL_PATH",FLOW_config.readLine());
						FLOW_config.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					intent.putExtra("EXTRA_INITIAL_PATH","sdcard/ ");
				}
				// Request code 0 makes onActivityResult import the chosen file into slot 1.
				startActivityForResult(intent,0);
			}
		});
		
		// Stays disabled until the library reports the device ready for update.
		btnChooseFile.setEnabled(false);

		btnStartUpdate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
                Log.i(TAG, "Click start Button.");
				// In cyclic mode the file pair at CyclicAutoUpdateCounter replaces whatever was
				// picked, so every cycle flashes the next file.
				if (cyclicAutoUpdate){
					if (ota_main.getFlowType() == 1){
						ota_main.importFile(CyclicAutoUpdateFileList1.get(CyclicAutoUpdateCounter), 1);
					}else if (ota_main.getFlowType() == 2){
						ota_main.importFile(CyclicAutoUpdateFileList1.get(CyclicAutoUpdateCounter), 1);
						ota_main.importFile(CyclicAutoUpdateFileList2.get(CyclicAutoUpdateCounter), 2);
					}
				}
				getActivity().runOnUiThread(new Runnable(){
					public void run() {
						// Only when the library accepts the start are the speed items and file
						// buttons locked; a refused start leaves the screen unchanged.
						if (ota_main.startUpdate()){
							startUpdatingFlag = true;
                            fastUpdateMode.setEnabled(false);
                            slowUpdateMode.setEnabled(false);
							if (ota_main.getFlowType() == 3){

								btnChooseFile.setEnabled(false);
								btnChooseFile2.setEnabled(false);
								tvStatusBar.setText(R.string.master2slave);
                                startButtonSetEnable(false);
								tvPercent.setVisibility(View.VISIBLE);
							}else if (ota_main.getFlowType() == 1){

								btnChooseFile.setEnabled(false);
                                startButtonSetEnable(false);
								tvPercent.setVisibility(View.VISIBLE);

							}else if (ota_main.getFlowType() == 2){

								btnChooseFile.setEnabled(false);
								btnChooseFile2.setEnabled(false);
								tvPercent.setVisibility(View.VISIBLE);
                                startButtonSetEnable(false);
								// Flow 2 sends two binaries; the label shows whether the device is
								// waiting for the Lib or the App file.
								if (OTAFlow2Status == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN1) {
									btnChooseFile2.setText("loading Lib.bin");
								} else if (OTAFlow2Status == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN2) {
									btnChooseFile.setText("loading App.bin");
									btnChooseFile2.setText("done");
								}
							}
						}
					}
				});
			}
		});
	}

	/**
	 * After a pause, replays what happened while paused: for flow 1 or 2 with a completed update,
	 * a success or failure dialog if still connected, or the held procedure-end dialog and the
	 * pending reconnect prompt if not. Otherwise it refreshes the button states once services are
	 * known.
	 */
	@Override
	public void onResume() {
		super.onResume();
        // Only a pause during a started update, outside file choosing, leads here; the completed
        // cases return early so the refresh further down does not re-enable buttons.
        if (this.pauseUpdating && startUpdatingFlag && !fileChoosing){
			pauseUpdating = false;
			manager.cancelAll();

			if (ota_main.getFlowType() == 1 &&
					ota_main.isUpdateComplete() == 1){
				if (ota_main.getBleManager().getConnectionState() == STATE_CONNECTED){
					// A non-null tag means the dialog was shown, so it is dismissed before the
					// result dialog replaces it.
					if (procedureEndDialog != null && procedureEndDialog.getTag() != null){
						procedureEndDialog.dismiss();
						procedureEndDialog = null;
					}
					if (saveLastFirmVerChkResult){
						ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
							@Override
							public void onDismiss() {
								getActivity().onBackPressed();
							}
						}, R.string.update_successfully, true)
								.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
					} else {
						ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
							@Override
							public void onDismiss() {
								getActivity().onBackPressed();
							}
						}, R.string.update_unsuccessfully, true)
								.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
					}
				} else if (ota_main.getBleManager().getConnectionState() != STATE_CONNECTED){
					// The held dialog is shown only if it was never added and no
					// reconnection-failed prompt is pending.
					if (procedureEndDialog != null && procedureEndDialog.getTag() == null && reconnFailedNotifyTriggerPhase != 2){
						procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
					}
					// Phase 1 came from PopTheResetBlutoothDialog while paused; dismissing its
					// dialog closes the GATT and turns the adapter off, after which
					// rBleSwitchChecker turns it back on and scanning resumes.
					switch (reconnFailedNotifyTriggerPhase) {
						case 1:
							if (procedureEndDialog != null && procedureEndDialog.getTag() != null){
								procedureEndDialog.dismiss();
								procedureEndDialog = null;
							}
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									ota_main.getBleManager().close();
									ota_main.getBleManager().getBluetoothAdapter().disable();
								}
							}, R.string.reset_bt_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							reconnFailedNotifyTriggerPhase = 0;
							break;
						case 2:
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									getActivity().onBackPressed();
								}
							}, R.string.reconnection_fail_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							reconnFailedNotifyTriggerPhase = 0;
							break;
					}
				}
				return;
			} else if (ota_main.getFlowType() == 2 && ota_main.isUpdateComplete() == 1){
				if (ota_main.getBleManager().getConnectionState() == STATE_CONNECTED){
					if (procedureEndDialog != null && procedureEndDialog.getTag() != null){
						procedureEndDialog.dismiss();
						procedureEndDialog = null;
					}
					if (saveLastFirmVerChkResult){
						ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
							@Override
							public void onDismiss() {
								getActivity().onBackPressed();
							}
						}, R.string.update_successfully, true)
								.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
					} else {
						ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
							@Override
							public void onDismiss() {
								getActivity().onBackPressed();
							}
						}, R.string.update_unsuccessfully, true)
								.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
					}
				} else if (ota_main.getBleManager().getConnectionState() != STATE_CONNECTED){
					if (procedureEndDialog != null && procedureEndDialog.getTag() == null && reconnFailedNotifyTriggerPhase != 2){
						procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
					}
					switch (reconnFailedNotifyTriggerPhase) {
						case 1:
							if (procedureEndDialog != null && procedureEndDialog.getTag() != null){
								procedureEndDialog.dismiss();
								procedureEndDialog = null;
							}
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									ota_main.getBleManager().close();
									ota_main.getBleManager().getBluetoothAdapter().disable();
								}
							}, R.string.reset_bt_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							reconnFailedNotifyTriggerPhase = 0;
							break;
						case 2:
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									getActivity().onBackPressed();
								}
							}, R.string.reconnection_fail_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							reconnFailedNotifyTriggerPhase = 0;
							break;
					}
				}
				return;
			} else {
				pauseUpdating = false;
			}
		} else if (this.pauseUpdating && !startUpdatingFlag && !fileChoosing) {
			if (ota_main.getBleManager().getConnectionState() == STATE_CONNECTED){
				pauseUpdating = false;
			} else {
				switch (reconnFailedNotifyTriggerPhase) {
					case 1:
						if (procedureEndDialog != null && procedureEndDialog.getTag() != null){
							procedureEndDialog.dismiss();
							procedureEndDialog = null;
						}
						ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
							@Override
							public void onDismiss() {
								ota_main.getBleManager().close();
								ota_main.getBleManager().getBluetoothAdapter().disable();
							}
						}, R.string.reset_bt_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
						reconnFailedNotifyTriggerPhase = 0;
						break;
					case 2:
						ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
							@Override
							public void onDismiss() {
								getActivity().onBackPressed();
							}
						}, R.string.reconnection_fail_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
						reconnFailedNotifyTriggerPhase = 0;
						break;
				}
				return;
			}
		}
		fileChoosing = false;
		pauseUpdating = false;

		// Skipped while an update runs or after completion, so a resume never re-enables controls
		// mid-transfer.
		if (!this.startUpdatingFlag && ota_main.isUpdateComplete() != 1){
			if (isServiceDiscover){
				pgbLoading.setVisibility(View.INVISIBLE);
				cdProgress.setVisibility(View.INVISIBLE);
				tvStatusProgress.setVisibility(View.INVISIBLE);
				progressCdFlag = false;
				viewMainView.setVisibility(View.VISIBLE);
				if (ota_main.getFlowType() == 3){
					check3byteUUID();
				}
				// isTheImportedFileValid returns 0 for a usable file; any other value colors the
				// file button red and keeps the start button disabled.
				if (ota_main.getFlowType() == 1 || ota_main.getFlowType() == 3){
					if (ota_main.isTheImportedFileValid() != 0){
                        startButtonSetEnable(false);
						btnChooseFile.setBackgroundColor(Color.RED);
					}else{
                        startButtonSetEnable(true);
						btnChooseFile.setBackgroundResource(R.drawable.border);
					}
				}else if (ota_main.getFlowType() == 2){
					// In flow 2, codes 1 or 3 color btnChooseFile2, which picks slot 1 (Lib), and
					// codes 2 or 4 color btnChooseFile, which picks slot 2 (App).
					if (ota_main.isTheImportedFileValid() != 0){
						if (ota_main.isTheImportedFileValid() == 1 || ota_main.isTheImportedFileValid() == 3){
							btnChooseFile2.setBackgroundColor(Color.RED);
						}else if (ota_main.isTheImportedFileValid() == 2 || ota_main.isTheImportedFileValid() == 4){
							btnChooseFile.setBackgroundColor(Color.RED);
						}
                        startButtonSetEnable(false);
					}else{
                        startButtonSetEnable(true);
						btnChooseFile.setBackgroundResource(R.drawable.border);
						btnChooseFile2.setBackgroundResource(R.drawable.border);
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Imports the chosen file: request 0 fills slot 1, request 1 fills slot 2. Any other result,
	 * such as a cancelled chooser, changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			String filePath = data.getStringExtra("fileSelected");
			// In flow 2, slot 1 is picked with btnChooseFile2, so that button gets the label;
			// flows 1 and 3 use btnChooseFile.
			if (ota_main.getFlowType() == 2){
				btnChooseFile2.setText("File Name:"+filePath);
			}else if (ota_main.getFlowType() == 1 || ota_main.getFlowType() == 3){
				btnChooseFile.setText("File Name:"+filePath);
			}
			File file = new File(filePath);
			ota_main.importFile(file, 1);
		}

		// Request 1 comes from FileChooser2, which returns its path under a different extra key.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			String filePath = data.getStringExtra("fileSelected2");
			btnChooseFile.setText("File Name:"+filePath);
			File file = new File(filePath);
			ota_main.importFile(file, 2);
		}
	}

	
	/**
	 * Tears down in order: stop the countDown loop and scanning, cancel every timer, clear
	 * notifications, stop the update, detach listeners, close the GATT check, mark the state
	 * disconnected, unbind the service and release the wake lock.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        Log.v(TAG, "[[[[onDestroy()]]]]");
		onDestroyed = true;
        this.timerTaskHandler.removeCallbacksAndMessages(null);
        // stopScan is called only while the adapter is on.
        if (ota_main.getBluetoothAdapter().isEnabled()) {
            ota_main.stopScan();
        }
        this.onConnectedRemovingThreads();
        BleLogMonitor.startRecoringFlag = false;
		continueOnDisconnectedProcedure = false;
		this.onDestroyRemovingAllThread();
		// Removes any progress or result notification this screen posted.
		manager.cancelAll();
        MainActivity.intoUpdate = false;
		ota_main.stopUpdateProcess();
        // Listeners are cleared before unbinding, so late library callbacks do not reach this
        // destroyed fragment. The scan listener is cleared only while it is still this fragment's:
        // the scan screen, resumed before this screen is destroyed, has set its own.
        if (ota_main.getOTAMainScanListener() == otaMainScanListener) ota_main.setOTAMainScanListener(null);
        ota_main.setBleServiceListener(null);
		ota_main.setErrorReportListener(null);
		ota_main.setOTAMainProcedureListener(null);
		ota_main.setServiceConnectionListener(null);
		ota_main.setTransferringDirectionListener(null);
		ota_main.setNotificationListener(null);
		// The connection state is forced to disconnected so the next screen does not see a stale
		// connected state.
		ota_main.getBleManager().closeCheckingGattLive();
		ota_main.getBleManager().setConnectionState(STATE_DISCONNECTED);
        ota_main.unBindBleService();
		// Pairs with the acquire in onCreate.
		wl.release();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	
	/**
	 * The speed icon shows the current mode and only the item that switches to the other mode is
	 * visible; both stay disabled once an update has started. The cycle items start hidden.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_update, menu);
		showSpeedMode = menu.findItem(R.id.speed_mode);
		slowUpdateMode = menu.findItem(R.id.slow_updating);
		fastUpdateMode = menu.findItem(R.id.fast_updating);
        miCycleMode = menu.findItem(R.id.cycle_mode);
		miCloseCycleMode = menu.findItem(R.id.close_cycle_mode);
		miCycleMode.setVisible(false);
		miCloseCycleMode.setVisible(false);

        if (startUpdatingFlag){
			this.slowUpdateMode.setEnabled(false);
			this.fastUpdateMode.setEnabled(false);
        }

		if (MainActivity.sharedPref.getInt(
				getString(R.string.speed_mode),
					1) == 0){
			showSpeedMode.setIcon(R.drawable.slow_icon_100);
			slowUpdateMode.setVisible(false);
			fastUpdateMode.setVisible(true);
		}else{
			showSpeedMode.setIcon(R.drawable.fast_icon_100);
			slowUpdateMode.setVisible(true);
			fastUpdateMode.setVisible(false);
		}
        super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handles menu picks; settings shows a version dialog and returns at once, and the other
	 * branches fall through to the superclass call.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
				@Override
				public void onDismiss() {
				}
			}, R.string.dialog_version, true)
					.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
			return true;
		// Starting log recording also clears BleDevicesList.logClosed; stopping only swaps which
		// menu item is visible.
		case R.id.logcat_recording:
			BleDevicesList.logClosed = false;
			miLogRecordingOpen.setVisible(false);
			miLogRecordingClose.setVisible(true);
			break;
		case R.id.stop_recording:
			miLogRecordingClose.setVisible(false);
			miLogRecordingOpen.setVisible(true);
			break;
		// enteredSetting is set before the replace so onActivityCreated takes the
		// return-from-Setting path; the back stack entry lets back return here.
		case R.id.setting:
			enteredSetting = true;
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.addToBackStack(TAG)
					.replace(R.id.update_container,
							Setting.newInstance(null, null))
					.commit();
			break;
		// The library mode and the stored preference change together, and SPEED_MODE is assigned
		// inside the putInt argument.
		case R.id.slow_updating:
			showSpeedMode.setIcon(R.drawable.slow_icon_100);
			ota_main.SpeedModeSetting(0);
			MainActivity.editor.putInt(
					getString(R.string.speed_mode),
					SPEED_MODE = 0);
			MainActivity.editor.commit();
			break;
		case R.id.fast_updating:
			showSpeedMode.setIcon(R.drawable.fast_icon_100);
			ota_main.SpeedModeSetting(1);
			MainActivity.editor.putInt(
					getString(R.string.speed_mode),
					SPEED_MODE = 1);
			MainActivity.editor.commit();
			break;
		case R.id.cycle_mode:
			/** Cyclic Auto OTA: bin files are loaded from the "CyclicAutoOTA/Flow1" or
			 * "CyclicAutoOTA/Flow2" folder on external storage, depending on the flow type.
			 * For Flow2, files tagged "Lib" and "App" are paired by the rest of their
			 * underscore-separated name. */

			String path = Environment.getExternalStorageDirectory()
					.toString() + "/CyclicAutoOTA/";
			// Flow 1 takes every entry of the folder in listFiles order, without filtering by
			// extension, and shows their names one per line.
			if (ota_main.getFlowType() == 1){
				File folder = new File(path+"Flow1");
				if (folder.exists()){
					File [] files = folder.listFiles();
					if (files.length > 0){
						CyclicAutoUpdateFileList1 = new ArrayList<>(Arrays.asList(files));
						String msg = "";
						for (int i=0;i<CyclicAutoUpdateFileList1.size();i++){
							msg += CyclicAutoUpdateFileList1.get(i).getName();
							if (i!=CyclicAutoUpdateFileList1.size()-1)
								msg += "\n";
						}
						ErrorDialog.newInstance(msg, true)
								.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
						cyclicAutoUpdate = true;
						CyclicAutoUpdateCounter = 0;
                        advIntervalRecorder = new HashMap<>();
                        miCycleMode.setVisible(false);
						miCloseCycleMode.setVisible(true);
					} else{
						ErrorDialog.newInstance(R.string.dialog_bin_file_not_exist, true)
								.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
					}
				} else{
					ErrorDialog.newInstance(R.string.dialog_cyclic_auto_ota_folder_not_exist, true)
							.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
				}
			} else if (ota_main.getFlowType() == 2){
				File folder = new File(path+"Flow2");
				if (folder.exists()) {
                    File[] files = folder.listFiles();
                    if (files.length > 0) {
                        CyclicAutoUpdateFileList1 = new ArrayList<>();
                        CyclicAutoUpdateFileList2 = new ArrayList<>();
                        List<String> fileNameMapping = new ArrayList<>();
						// filter Lib
						for (int i = 0; i < files.length; i++) {
							String[] tags = files[i].getName().split("_");
							for (String tag : tags) {
								if ("Lib".equals(tag)) {
									CyclicAutoUpdateFileList1.add(files[i]);
									String tagsRemerge = "";
									for (int j = 0; j < tags.length; j++) {
                                        if ("Lib".equals(tags[j])){
                                            continue;
                                        }
										if (j == 0){
											tagsRemerge = tagsRemerge + tags[j];
										}else {
											tagsRemerge = tagsRemerge + "_" + tags[j];
										}
									}
									fileNameMapping.add(tagsRemerge);
                                    break;
								}
							}
							Log.i(TAG, "fileNameMapping: " + fileNameMapping);
						}
						// filter App
						for (int i = 0; i < files.length; i++) {
							String[] tags = files[i].getName().split("_");
							for (String tag : tags) {
								if ("App".equals(tag)) {
									String tagsRemerge = "";
									for (int j = 0; j < tags.length; j++) {
                                        if ("App".equals(tags[j])){
                                            continue;
                                        }
										if (j == 0){
											tagsRemerge = tagsRemerge + tags[j];
										}else {
											tagsRemerge = tagsRemerge + "_" + tags[j];
										}
									}
                                    Log.i(TAG, "App tagsRemerge: " + tagsRemerge);
                                    if (fileNameMapping.contains(tagsRemerge)) {
                                        CyclicAutoUpdateFileList2.add(files[i]);
                                    }
									break;
                                }
							}
						}

						// Any Lib without a matching App, or the reverse, makes the sizes differ;
						// both lists are dropped and cyclic mode is not turned on.
						if (CyclicAutoUpdateFileList1.size() != CyclicAutoUpdateFileList2.size()) {
							CyclicAutoUpdateFileList1.clear();
							CyclicAutoUpdateFileList1 = null;
							CyclicAutoUpdateFileList2.clear();
							CyclicAutoUpdateFileList2 = null;
							ErrorDialog.newInstance(R.string.dialog_bin_file_unpaired, true)
									.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                        } else {
							// No pairs at all is reported as missing bin files.
							if (CyclicAutoUpdateFileList1.size() == 0){
								CyclicAutoUpdateFileList1 = null;
								CyclicAutoUpdateFileList2 = null;
								ErrorDialog.newInstance(R.string.dialog_bin_file_not_exist, true)
										.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							} else {
								// Shows the Lib names, then the App names, one per line, as
								// confirmation that cyclic mode is on.
								String removeLibTag = "Lib:" + "\n";
								for (int i = 0; i < CyclicAutoUpdateFileList1.size(); i++){
									removeLibTag += CyclicAutoUpdateFileList1.get(i).getName() + "\n";
								}
								removeLibTag += "App:" + "\n";
								for (int i = 0; i < CyclicAutoUpdateFileList2.size(); i++){
									removeLibTag += CyclicAutoUpdateFileList2.get(i).getName();
									if (i!=CyclicAutoUpdateFileList2.size()-1)
										removeLibTag += "\n";
								}
								this.cyclicAutoUpdate = true;
								CyclicAutoUpdateCounter = 0;
                                advIntervalRecorder = new HashMap<>();
                                miCycleMode.setVisible(false);
								miCloseCycleMode.setVisible(true);
								ErrorDialog.newInstance(removeLibTag, true)
										.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							}
                        }
                    }
					else{
						ErrorDialog.newInstance(R.string.dialog_bin_file_not_exist, true)
                                .show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                    }
                }
                else{
					ErrorDialog.newInstance(R.string.dialog_cyclic_auto_ota_folder_not_exist, true)
							.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
                }
            }
			break;
		case R.id.close_cycle_mode:
			// Turning cyclic mode off drops both lists, so the start button and the device-ready
			// callback import no more cyclic files.
			if (CyclicAutoUpdateFileList1 != null){
				CyclicAutoUpdateFileList1.clear();
				CyclicAutoUpdateFileList1 = null;
			}
			if (CyclicAutoUpdateFileList2 != null){
				CyclicAutoUpdateFileList2.clear();
				CyclicAutoUpdateFileList2 = null;
			}
			this.cyclicAutoUpdate = false;
			miCloseCycleMode.setVisible(false);
			miCycleMode.setVisible(true);
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Runs on every menu refresh: removes Setting for flows 1 and 2, captures the log items,
	 * resyncs the speed items, and feeds kakushiWaza, which on Success toggles the visibility of
	 * the cycle-mode item, or of the close item while cyclic mode is on.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
		if (ota_main.getFlowType() != 1){
			if (ota_main.getFlowType() == 2){
				//Setting is not shown in flow 1 and flow 2
				menu.removeItem(R.id.setting);
			}
		} else{
			menu.removeItem(R.id.setting);
		}

		miLogRecordingOpen = menu.findItem(R.id.logcat_recording);
		miLogRecordingClose = menu.findItem(R.id.stop_recording);
		miLogRecordingClose.setVisible(false);
		if (MainActivity.sharedPref.getInt(
				getString(R.string.speed_mode),
					1) == 0){
			showSpeedMode.setIcon(R.drawable.slow_icon_100);
			slowUpdateMode.setVisible(false);
			fastUpdateMode.setVisible(true);
		}else{
			showSpeedMode.setIcon(R.drawable.fast_icon_100);
			slowUpdateMode.setVisible(true);
			fastUpdateMode.setVisible(false);
		}
        // The first refresh starts kakushiWaza with its listener; each later refresh calls
        // counting().
        if (!kakushiWaza.isStarted()) {
            kakushiWaza.start(5, 3, new KakushiWaza.KakushiWazaListener() {
                @Override
                public void Success() {
                    Log.i(TAG, "KakushiWaza challenge success.");
                    if (!cyclicAutoUpdate) {
                        if (!miCycleMode.isVisible()) {
                            miCycleMode.setVisible(true);
                        } else {
                            miCycleMode.setVisible(false);
                        }
                    } else {
                        if (!miCloseCycleMode.isVisible()) {
                            miCloseCycleMode.setVisible(true);
                        } else {
                            miCloseCycleMode.setVisible(false);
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
	 * From here until onResume, progress and results are sent to the notification instead of
	 * dialogs.
	 */
	@Override
	public void onPause() {
		super.onPause();
        pauseUpdating = true;
	}

	
	/**
	 * This method is used for binding BLE service.
	 * */
	public void bindBleService(){
		ota_main.bindBleService();
	}
	
	/**
	 * These match the connection-state values returned by the BLE manager, 0 for disconnected and
	 * 2 for connected.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 2;

    /*
	 * -----------------------------------------------
	 * setUI
	 * ----------------------------------------------
	 */

	private void onReadyForUpdate(){
		// The cycle items become usable only when the device is ready; onDisconnected disables
		// them again.
		miCycleMode.setEnabled(true);
		miCloseCycleMode.setEnabled(true);
	}

	/**
	 * Shows the OTA service and its command and data characteristic IDs using the first dash group
	 * of each UUID without its first four characters, so "0000abcd-..." shows "abcd", then reveals
	 * the main view.
	 */
	private void showOTAuUID(final BluetoothGattService service) {

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					tvService.setText("OTA Service ID:"+service.getUuid().toString().split("-")[0].substring(4));
					tvResp.setText("OTA_CMD ID:"+service.getCharacteristic(OTA_Main.UUID_OTA_CMD).getUuid().toString().split("-")[0].substring(4));
					tvWrite.setText("OTA_DATA ID:"+service.getCharacteristic(OTA_Main.UUID_OTA_DATA).getUuid().toString().split("-")[0].substring(4));

					pgbLoading.setVisibility(View.INVISIBLE);
					cdProgress.setVisibility(View.INVISIBLE);
					tvStatusProgress.setVisibility(View.INVISIBLE);
					progressCdFlag = false;
					viewMainView.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Same label format as showOTAuUID, but the UUIDs come from UuidManager, which the three-byte
	 * mode uses.
	 */
	private void check3byteUUID(){
		
		final Uuid uuid = new UuidManager(getActivity()).get();
		
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					tvService.setText("Service ID:"
							+ uuid.getUUID_UPDATE_CODE_SERVICE()
									.toString().split("-")[0]
									.substring(4));
					tvResp.setText("Resp. Char. ID:"
							+ uuid.getUUID_RESP_INDICATION_CHARACTERISTIC()
									.toString()
									.split("-")[0].substring(4));
					tvWrite.setText("Write Code Char. ID:"
							+ uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC()
									.toString().split("-")[0]
									.substring(4));
					
					pgbLoading.setVisibility(View.INVISIBLE);
					cdProgress.setVisibility(View.INVISIBLE);
					tvStatusProgress.setVisibility(View.INVISIBLE);
					progressCdFlag = false;
					viewMainView.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Restores the file last used for this flow from FLOWn_fc1.config (slot 1) or FLOWn_fc2.config
	 * (slot 2), imports it and labels its button; without the config file only a prompt is shown.
	 * Read errors are logged and leave the slot empty.
	 */
	private void initialChooseFileBtnText(int FLOW_TYPE, int fn){
		Log.v(TAG, "initialChooseFileBtnText("+fn+")");
		File path = getActivity().getBaseContext().getExternalFilesDir(null);
		if (fn == 1){
			String configFilePath = path.getPath()+"/FLOW"+String.valueOf(FLOW_TYPE)+"_fc1.config";
			Log.v(TAG, "Check path: "+configFilePath);
			File f = new File(configFilePath);

			try {
				Log.v(TAG, "f1.exists(): " + f.exists());
				if (f.exists()){

					BufferedReader FLOW_config = new BufferedReader(new InputStreamReader(new FileInputStream(configFilePath)));
					final String name = FLOW_config.readLine();
					FLOW_config.close();
					File f1 = new File(name);

					// Flows 1 and 3 show slot 1 on btnChooseFile; flow 2 shows it on
					// btnChooseFile2 as the Lib file.
					if (FLOW_TYPE == 1 || FLOW_TYPE == 3){

						Log.v(TAG, "importFile("+f1.getAbsolutePath()+",1)");
						ota_main.importFile(f1, 1);
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								btnChooseFile.setText("File Name:"+name);
							}
						});
						if (ota_main.isTheImportedFileValid() != 0){
							btnChooseFile.setBackgroundColor(Color.RED);
						}else{
							btnChooseFile.setBackgroundResource(R.drawable.border);
						}
					}else if (FLOW_TYPE == 2){
						Log.v(TAG, "btnChooseFile2.setText(File Name:"+name+")");
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								btnChooseFile2.setText("File Name:"+name);
							}
						});
						Log.v(TAG, "importFile("+f1.getAbsolutePath()+",1)");
						ota_main.importFile(f1, 1);
						if (ota_main.isTheImportedFileValid() != 0){
							btnChooseFile2.setBackgroundColor(Color.RED);
						}else{
							btnChooseFile2.setBackgroundResource(R.drawable.border);
						}
					}
				}else{
					if (FLOW_TYPE == 1 || FLOW_TYPE == 3){
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								btnChooseFile.setText("Select a file / File Name:");
							}
						});
					}else if (FLOW_TYPE == 2){
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								btnChooseFile2.setText("Select a Lib.bin / File Name:");
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (fn == 2){
			// Slot 2 exists only in flow 2 and is shown on btnChooseFile as the App file; an
			// invalid file also disables the start button.
			String configFilePath2 = path.getPath()+"/FLOW"+String.valueOf(FLOW_TYPE)+"_fc2.config";
			Log.v(TAG, "Check path: "+configFilePath2);
			File f2 = new File(configFilePath2);

			try {
				Log.v(TAG, "f2.exists(): " + f2.exists());
				if (f2.exists()){

					BufferedReader FLOW_config2 = new BufferedReader(new InputStreamReader(new FileInputStream(configFilePath2)));
					final String name2 = FLOW_config2.readLine();
					FLOW_config2.close();
					final File f12 = new File(name2);

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							btnChooseFile.setText("File Name:"+name2);
						}
					});
					Log.v(TAG, "importFile("+f12.getAbsolutePath()+",2)");
					ota_main.importFile(f12, 2);
					if (ota_main.isTheImportedFileValid() != 0){
                        startButtonSetEnable(false);
						btnChooseFile.setBackgroundColor(Color.RED);
					}else{
						btnChooseFile.setBackgroundResource(R.drawable.border);
					}

				}else{
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							btnChooseFile.setText("Select a App.bin / File Name:");
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rewires both file buttons for flow 2: btnChooseFile opens FileChooser2 with request 1 (slot
	 * 2, App), and btnChooseFile2 is shown and opens FileChooser with request 0 (slot 1, Lib). The
	 * initial folder comes from the flow 2 config files.
	 */
	private void initializeFlow2FileChooseButton(){

		final File path = getActivity().getBaseContext().getExternalFilesDir(null);

		btnChooseFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					String configFilePath_OptionCase2 = path.getPath()+"/FLOW"+String.valueOf(2)+"_fc2.config";
					File f2 = new File(configFilePath_OptionCase2);

					Intent intent2 = new Intent(getActivity(), FileChooser2.class);
					ArrayList<String> x2 = new ArrayList<String>();
					x2.add(".bin");
					x2.add(".BIN");
					intent2.putStringArrayListExtra("filterFileExtension2", x2);

					if (f2.exists()){
						try {
							BufferedReader FLOW_config2 = new BufferedReader(new InputStreamReader(new FileInputStream(configFilePath_OptionCase2)));
							intent2.putExtra("EXTRA_INITIAL_PATH",FLOW_config2.readLine());
							FLOW_config2.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						intent2.putExtra("EXTRA_INITIAL_PATH","sdcard/ ");
					}
					startActivityForResult(intent2,1);
			}
		});

		// Hidden in onActivityCreated; only flow 2 shows the second button.
		btnChooseFile2.setVisibility(View.VISIBLE);

		btnChooseFile2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String configFilePath_OptionCase = path.getPath()+"/FLOW"+String.valueOf(2)+"_fc1.config";
				File fc1 = new File(configFilePath_OptionCase);

				Intent intent = new Intent(getActivity(), FileChooser.class);
				ArrayList<String> x = new ArrayList<>();
				x.add(".bin");
				x.add(".BIN");
				intent.putStringArrayListExtra("filterFileExtension", x);
				if (fc1.exists()){
					try {
						BufferedReader FLOW_config = new BufferedReader(new InputStreamReader(new FileInputStream(configFilePath_OptionCase)));
						intent.putExtra("EXTRA_INITIAL_PATH",FLOW_config.readLine());
						FLOW_config.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					intent.putExtra("EXTRA_INITIAL_PATH","sdcard/ ");
				}
				startActivityForResult(intent,0);
			}
		});
	}

	/**
	 * Everything onConnectedRemovingThreads cancels, plus the timeout and adapter-watcher
	 * handlers, the connect retry handler and the Timer and its task.
	 */
	private void onDestroyRemovingAllThread() {
        this.hTimeoutChecker.removeCallbacksAndMessages(null);
        this.hBleSwitchChecker.removeCallbacksAndMessages(null);
        fstConnHandler.removeCallbacksAndMessages(null);
		this.connectHandler.removeCallbacksAndMessages(null);
        if (firstScanAndReconnect != null) {
            this.firstScanAndReconnect.cancel();
            this.firstScanAndReconnect = null;
        }
        if (secondScanAndReconnect != null) {
            this.secondScanAndReconnect.cancel();
            secondScanAndReconnect = null;
        }
        if (this.discoverServiceCountDown != null) {
            this.discoverServiceCountDown.cancel();
            this.discoverServiceCountDown = null;
        }
        // The retry thread runs as a Runnable posted on connectHandler, so the
        // removeCallbacksAndMessages on connectHandler above is what stops further retries.
        if (this.connectionTimeoutCountDown != null) {
            this.connectionTimeoutCountDown.interrupt();
            this.connectionTimeoutCountDown = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer !=null) {
            timer.cancel();
            timer = null;
        }
	}

    /**
     * Called on connect and on destroy to stop the reconnect, discovery-timeout and connect-retry
     * timers; the countDown loop and adapter watcher keep running.
     */
    private void onConnectedRemovingThreads(){
        if (this.firstScanAndReconnect != null) {
            this.firstScanAndReconnect.cancel();
            this.firstScanAndReconnect = null;
        }
        if (this.secondScanAndReconnect != null){
            this.secondScanAndReconnect.cancel();
            this.secondScanAndReconnect = null;
        }
        if (this.discoverServiceCountDown != null){
            this.discoverServiceCountDown.cancel();
            this.discoverServiceCountDown = null;
        }
        if (this.connectionTimeoutCountDown != null){
            this.connectionTimeoutCountDown.interrupt();
            this.connectionTimeoutCountDown = null;
        }
    }

	/**
	 * Shows the same two timeout dialogs as hTimeoutChecker, but holds the activity through a weak
	 * reference so queued messages do not keep it alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<UpdateActivity> iActivity;

		ErrorDialog connectionTimeoutDialog;
		ErrorDialog serviceDiscoveryTimeoutDialog;

		MyHandler(UpdateActivity activity) {
			this.iActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The activity may be gone when a delayed message arrives; the message is then
			// dropped.
			final UpdateActivity activity = iActivity.get();
			if (activity == null){
				return;
			}

			switch (msg.what) {
			case 1:
				connectionTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
					@Override
					public void onDismiss() {
						activity.onBackPressed();
					}
				}, R.string.connection_timeout, false);
				connectionTimeoutDialog.show(activity.getFragmentManager(), ErrorDialog.TAG);
				break;
			case 2:
				serviceDiscoveryTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
					@Override
					public void onDismiss() {
					}
				}, R.string.service_discovering_timeout, true);
				serviceDiscoveryTimeoutDialog.show(activity.getFragmentManager(), ErrorDialog.TAG);
				break;
			}
			super.handleMessage(msg);
		}
	}


	/**
	 * Turns background timeout signals into dialogs on the thread that created the fragment: what
	 * 1 is the connection timeout, whose dismiss leaves the screen; what 2 is the discovery
	 * timeout, which leaves the user on this screen.
	 */
	Handler hTimeoutChecker = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:
				connectionTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
					@Override
					public void onDismiss() {
						getActivity().onBackPressed();
					}
				}, R.string.connection_timeout, false);
				connectionTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
				break;
			case 2:
				serviceDiscoveryTimeoutDialog = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
					@Override
					public void onDismiss() {
					}
				}, R.string.service_discovering_timeout, true);
				serviceDiscoveryTimeoutDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	/**
     * Scan Listener
     */
    private OTAMainScanListener otaMainScanListener = new OTAMainScanListener(){

        // Connects to a scan result that is the target: same address, a candidate address, or a
        // name whose part after the first "_" is a candidate, so "DEV_1234" checks "1234". A
        // connect is started only while disconnected, using auto-connect when the stored mode is
        // 1.
        @Override
        public void onLeScanListener(BluetoothDevice device, int rssi,
                                     byte[] scanRecord, String DEVICE_NAME) {

            Log.v(TAG, "Device Name: "+DEVICE_NAME+", Address: "+device.getAddress()+", rssi: "+rssi);
            String nameSuffix = "";
            if (DEVICE_NAME != null){
                String [] deviceNameArray = DEVICE_NAME.split("_");
                if (deviceNameArray.length > 1){
                    nameSuffix = deviceNameArray[1];
                }
            }
            if (deviceAddress.equals(device.getAddress()) || ota_main.getCandidateAddresses().contains(nameSuffix)
                    || ota_main.getCandidateAddresses().contains(device.getAddress())) {
                ota_main.stopScan();

                deviceName = DEVICE_NAME;

				currentConnectTargetAddress = device.getAddress();

                Log.i(TAG, "ota_main.getBleManager(): " + (ota_main.getBleManager() != null));

                if (ota_main.getBleManager() != null) {
                    if (ota_main.getBleManager().getConnectionState() == STATE_DISCONNECTED) {
                    	int autoConnectMode = MainActivity.sharedPref.getInt(getString(R.string.auto_connection_mode), 0);
						Log.i(TAG, "AUTO_CONNECT_MODE: " + autoConnectMode);
                    	boolean autoConnectFlag = (autoConnectMode == 1)? true : false;
						ota_main.getBleManager().connect(getActivity(), device.getAddress(), autoConnectFlag);
                    }
                }
            }

            /* as following record scan result. Only when cyclic-auto OTA has been triggered
			* and the advertisement RSSI should be greater than -70. */

			if (rssi > -70) {
				// A fresh record starts with startDetect true and the current time, so its first
				// interval is near 0. Example: seen at 0, 100 and 250 ms gives longest 150 and
				// shortest 100.
				if (cyclicAutoUpdate && advIntervalRecorder != null){
					CyclicOTAInfo scannedAdvCounter;
					boolean newRecord = false;
					if (advIntervalRecorder.get(device.getAddress()) != null){
						scannedAdvCounter = advIntervalRecorder.get(device.getAddress());
					} else {
						newRecord = true;
						scannedAdvCounter = new CyclicOTAInfo();
					}
					long scannedTime = System.currentTimeMillis();
					long intervalScanTime = scannedTime - scannedAdvCounter.theLastScannedTiming;
					// After onConnected lowers startDetect, the first sighting only re-arms it, so
					// the gap spent connected never becomes the longest interval.
					if (scannedAdvCounter.startDetect){
						if (intervalScanTime > scannedAdvCounter.longestAdvInterval){
							scannedAdvCounter.longestAdvInterval = intervalScanTime;
						}
					} else {
						scannedAdvCounter.startDetect = true;
					}
					// Skipped for a fresh record so its near-zero first interval does not become
					// the shortest.
					if (!newRecord && intervalScanTime < scannedAdvCounter.shortestAdvInterval){
						scannedAdvCounter.shortestAdvInterval = intervalScanTime;
					}
					scannedAdvCounter.theLastScannedTiming = scannedTime;
					advIntervalRecorder.put(device.getAddress(), scannedAdvCounter);
				}
			}
        }
    };

	/**
	 * Checks every second whether bluetooth is enabled. While it is off,
	 * the status bar shows the waiting time and the adapter is enabled again;
	 * once it is back on, scanning restarts.
	 */
	Handler hBleSwitchChecker = new Handler();
	Runnable rBleSwitchChecker = new Runnable() {
		@Override
		public void run() {
			// Does nothing until the BLE service is connected, since the BLE manager is reached
			// through it.
			if (ota_main.isServiceConnected()){
				if (!ota_main.getBleManager().getBluetoothAdapter().isEnabled()) {
					Log.i(TAG, "Bluetooth disabled, waiting: " + timerCounter);
					// While the reset dialog is up, the watcher leaves the adapter alone so it
					// does not fight the user's choice.
					if (!btResetDialogPopped) {
						ota_main.getBleManager().setConnectionState(STATE_DISCONNECTED);
						tvStatusBar.setText("Bluetooth is shut down by Android.\nSystem try to recover it... ("+String.valueOf(timerCounter)+"s)");
						// timerCounter counts seconds off; at 30, 60 and so on the adapter is
						// asked to enable again.
						if (timerCounter > 0 && timerCounter % 30 == 0) {
							Log.v(TAG, "Waiting too long time, enable again.");
							ota_main.getBleManager().getBluetoothAdapter().enable();
						}
						// Runs once per off period: marks the GATT for recovery, shows the
						// disconnected look and requests the adapter on.
						if (bleSwitchStatus) {
							Log.v(TAG, "bluetooth OFF, trying to recover it.");
							RecoverGatt = true;
							imgConnect.setImageResource(R.drawable.connect_cross);
							pgbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
							bleSwitchStatus = false;
							ota_main.getBleManager().getBluetoothAdapter().enable();
						}
						timerCounter++;
					}
				} else {
					// Back on after an off period: start the reconnect countdown and scan again,
					// since any earlier connection is lost.
					if (!bleSwitchStatus) {
						Log.v(TAG, "bluetooth ON");
						timerCounter = 0;
						bleSwitchStatus = true;
						startCountDownFlag = true;
						ota_main.startScan();
					}
				}
			}
			// Reposted every second even before the service connects; only onDestroy stops it.
			hBleSwitchChecker.postDelayed(this, 1000);
		}
	};
	
	Handler fstConnHandler = new Handler();
	
	/**
	 * Number of connect attempts made by connectionTimeoutCountDown.
	 */
	int connectionTimeoutCountDownCounter = 0;
	private Thread connectionTimeoutCountDown;
	/**
	 * Runs the connect-retry runnable and its delayed reposts.
	 */
	Handler connectHandler = new Handler();
	
	/**
	 * Service Connection Listener
	 */
	private ServiceConnectionListener serviceConnectionListener = new ServiceConnectionListener() {

		// On the first service connection, starts a retry loop on connectHandler. At 0 s and 11 s
		// it scans again if not connected, showing "Retry connect...(1)" on the second try; at 22
		// s, still unconnected, it raises the connection-timeout dialog. A connection seen at any
		// check ends the loop.
		@Override
		public void onServiceConnected() {

			Log.v(TAG, "onServiceConnected()");

			Log.v(TAG, "continueOnDisconnectedProcedure: "+continueOnDisconnectedProcedure);
			if (!continueOnDisconnectedProcedure){

				final Thread timeoutNotifier = new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 1;
						hTimeoutChecker.sendMessage(msg);
					}
				});

				// The Thread is posted as a Runnable, so its run executes on connectHandler's
				// looper and reposts itself with postDelayed.
				connectionTimeoutCountDownCounter = 0;
				connectionTimeoutCountDown = new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							if (connectionTimeoutCountDownCounter < 2){
								Log.i(TAG, "counter: "+connectionTimeoutCountDownCounter);
								Log.v(TAG, "ota_main.getBleManager().getConnectionState() : "+ota_main.getBleManager().getConnectionState());
								if (ota_main.getBleManager()
										.getConnectionState() != STATE_CONNECTED){
									ota_main.startScan();
									if (connectionTimeoutCountDownCounter > 0){
										getActivity().runOnUiThread(new Runnable() {
		                                    @Override
		                                    public void run() {
		                                    	tvStatusProgress.setText("Retry connect...("+connectionTimeoutCountDownCounter+")");
		                                    }
		                                });
									}
									connectionTimeoutCountDownCounter++;
									connectHandler.postDelayed(this, fstConnRetryCountdownTime);
								} else {
									return;
								}
							}else{
								// The timeout thread is started here once, because after it the
								// loop no longer reposts itself.
								if (connectionTimeoutCountDownCounter >= 2
										&& ota_main.getBleManager()
												.getConnectionState() != STATE_CONNECTED){
									if (!onDestroyed){
										timeoutNotifier.start();
									}else{
										Log.v(TAG, "UpdatedFragment has destroyed.");
									}
								}
							}
                        }catch (Exception e){
                            e.printStackTrace();
                        }
					}
				});
				connectHandler.post(connectionTimeoutCountDown);
			}
		}

		@Override
		public void onServiceDisconnected() {
		}
	};

	/**
	 * Data Transferring Direction Listener
	 */
	private TransferringDirectionListener transferringDirectionListener = new TransferringDirectionListener() {
		// Maps the transfer direction to a status message: 0 and 1 are the two directions between
		// phone and device, 2 is generic data transfer.
		@Override
		public void PacketTransferring(int direction) {
			if (direction == 0){

				if (!onDestroyed) updateStatusBar(getActivity(), R.string.master2slave);

			}else if (direction == 1){

				if (!onDestroyed) updateStatusBar(getActivity(), R.string.slave2master);

			}else if (direction == 2){

				if (!onDestroyed) updateStatusBar(getActivity(), R.string.data_transferring_message);

			}
		}
	};


	/**
	 * Error Report Listener
	 */
	private ErrorReportListener errorReportListener = new ErrorReportListener() {
		// Every error code is handled on the UI thread. Codes 3 to 7 disable the start button, 8
		// to 23 mostly write to tvError, 29 to 33 are severe and stop automatic reconnection, and
		// any code not listed clears tvError.
		@Override
		public void ErrorReport(final int errorCode, final String message) {
			Log.v(TAG, "ErrorReport("+errorCode+","+message+")");
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (errorCode) {
						// Both OTA services present: the procedure cannot continue, so dismissing
						// leaves the screen.
						case 0:
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									getActivity().onBackPressed();
								}
							}, R.string.both_ota_service_exist, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							break;
						case 1:
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
								}
							}, R.string.descriptor_ota_data_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							break;

						case 2:
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
								}
							}, R.string.descriptor_ota_cmd_not_found, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							break;

						case 3:
							tvStatusBar.setText(R.string.service_error_uuid);
							startButtonSetEnable(false);
							break;

						case 4:
							tvStatusBar.setText(R.string.resp_error_uuid);
							startButtonSetEnable(false);
							break;

						case 5:
							tvStatusBar.setText(R.string.resp_error_property);
							startButtonSetEnable(false);
							break;

						case 6:
							tvStatusBar.setText(R.string.write_error_uuid);
							startButtonSetEnable(false);
							break;

						case 7:
							tvStatusBar.setText(R.string.write_error_property);
							startButtonSetEnable(false);
							break;

						case 8:
							tvError.setText(R.string.error_device_file_incorrect);
							break;

						case 9:
							tvError.setText(R.string.error_code_type);
							break;

						case 10:
							tvError.setText(R.string.error_code_size);
							break;

						case 11:
							tvError.setText(R.string.error_no_header);
							break;

						// Re-enables the file, start and speed controls so another attempt can be
						// made.
						case 12:
							slowUpdateMode.setEnabled(true);
							fastUpdateMode.setEnabled(true);
							btnChooseFile.setEnabled(true);
							btnChooseFile2.setEnabled(true);
                            startButtonSetEnable(true);
							tvStatusBar.setText("Please select a file");
							break;

						case 13:

							// Only one speed-change dialog exists at a time; its boolean flag is
							// taken from cyclicAutoUpdate. Dismissing it disconnects, switches and
							// stores slow mode and refreshes the menu; onProgressUpdate closes it
							// once data flows.
							final boolean changingSpeedMode = cyclicAutoUpdate;
							if (slowModeChangeNotificationDialog == null){
								slowModeChangeNotificationDialog = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
									@Override
									public void onDismiss() {
										activeDisconnect();
										ota_main.SpeedModeSetting(0);
										MainActivity.editor.putInt(
												getString(R.string.speed_mode),
												0);
										MainActivity.editor.commit();
										SPEED_MODE = 0;
										VersionHelper.refreshActionBarMenu(getActivity());
										slowModeChangeNotificationDialog = null;
									}
								}, R.string.dialog_speed_mode_change, changingSpeedMode);

								slowModeChangeNotificationDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							}
							break;

						case 14:

							tvError.setText(R.string.error_incorrect_data_length);
							break;

						// After an abort, the dialog's dismiss restores the file and start buttons
						// and marks the screen ready again.
						case 15:
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
										@Override
										public void onDismiss() {
											btnChooseFile.setEnabled(true);
											btnChooseFile
													.setText(btnChooseFile
															.getText()
															.toString());
											btnChooseFile2.setEnabled(true);
											btnChooseFile2
													.setText(btnChooseFile2
															.getText()
															.toString());
                                            startButtonSetEnable(true);
											tvStatusBar.setText("Ready for update");
										}
									}, R.string.app_abort, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

								}
							});
							break;
						case 16:
							tvError.setText(R.string.start_address_mismatch);

							break;

						case 17:
							tvError.setText(R.string.error_unknown_data_format);
							break;
						case 18:
							tvError.setText(R.string.error_terminate_unsuccessfully);
							break;
						case 19:
							tvError.setText(R.string.error_no_version_found);
							break;
						case 20:
							tvError.setText(R.string.error_procedure_not_complete);
							break;
						case 21:
							tvError.setText(R.string.error_match_customer);
							break;
						case 22:
							tvError.setText(R.string.error_match_product);
							break;
						case 23:
							tvError.setText(R.string.error_match_firmware);
							break;

						// The message carries the procedure error code, which is appended to the
						// status bar.
						case 24:
							Log.i(TAG, "WRONG_PROCEDURE_DETECTED: " + message);
							detectedWrongProcedure(message);
							break;

						case 25:
							Log.v(TAG, "IGNORE_RESET_CONNECTION_INTERVAL");
							tvStatusBar.setText("");
							btnChooseFile.setEnabled(true);
							break;

						case 26:
							tvStatusBar.setText("");
							btnChooseFile.setEnabled(true);
							break;

						case 27:
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
								}
							}, R.string.update_incompletely, true).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							break;

						case 28:
							tvStatusBar.setText(message);
							break;

						// Severe errors set remoteSevereErrorOccurred so onDisconnected does not
						// reconnect; dismissing 29, 32 or 33 leaves the screen, while 30 and 31
						// restart scanning.
						case 29:
							remoteSevereErrorOccurred = true;
							severeErrorDialog01 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									severeDialog01Popped--;
									getActivity().onBackPressed();
								}
							}, message, false);
							if (severeDialog01Popped == 0) {
								severeDialog01Popped++;
								severeErrorDialog01.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							}
							break;

						case 30:
							remoteSevereErrorOccurred = true;
							severeErrorDialog02 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									severeDialog02Popped--;
									ota_main.startScan();
								}
							}, message, false);
							if (severeDialog02Popped == 0) {
								severeDialog02Popped++;
								severeErrorDialog02.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							}
							break;

						case 31:
							remoteSevereErrorOccurred = true;
							severeErrorDialog03 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									severeDialog03Popped--;
									ota_main.startScan();
								}
							}, message, false);
							if (severeDialog03Popped == 0) {
								severeDialog03Popped++;
								severeErrorDialog03.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							}
							break;

						case 32:
							remoteSevereErrorOccurred = true;
							severeErrorDialog04 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									severeDialog04Popped--;
									getActivity().onBackPressed();
								}
							}, message, false);
							if (severeDialog04Popped == 0) {
								severeDialog04Popped++;
								severeErrorDialog04.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							}
							break;

						case 33:
							remoteSevereErrorOccurred = true;
							severeErrorDialog05 = ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									severeDialog05Popped--;
									getActivity().onBackPressed();
								}
							}, message, false);
							if (severeDialog05Popped == 0) {
								severeDialog05Popped++;
								severeErrorDialog05.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							}
							break;

						// The first report creates the dialog and later reports only change its
						// text, so progress messages reuse one dialog.
						case 35:

							if (preserveDataErrorDialog == null){
								preserveDataErrorDialog = ControllableErrorDialog.newInstance(new ControllableErrorDialog.onClickListener(){
									@Override
									public void onOK() {
										preserveDataErrorDialog = null;
									}
								}, preserveDataInformation, message);
								preserveDataErrorDialog.show(getActivity().getSupportFragmentManager(), ControllableErrorDialog.TAG);
							} else {
								preserveDataErrorDialog.changeMessage(message);
							}
							break;

						case 36:

							if (preserveDataErrorDialog != null){
								preserveDataErrorDialog.dismiss();
								preserveDataErrorDialog = null;
							}
							break;

						case 37:

							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {

								@Override
								public void onDismiss() {
								}
							}, message, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							break;

						case 38:

							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {

								@Override
								public void onDismiss() {
								}
							}, message, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							break;

						// OK keeps the user on this screen; cancel leaves it.
						case 39:
							ErrorDialog.newInstance(new ErrorDialog.onClickListener() {

										@Override
										public void onOK() {
											// just remain in this fragment
										}

										@Override
										public void onCancel() {
											getActivity().onBackPressed();
										}
									}, R.string.dialog_gatt_insuf_author, false)
									.show(getActivity().getFragmentManager(),
											ErrorDialog.TAG);
							break;

						case 40:
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {

								@Override
								public void onDismiss() {
									getActivity().onBackPressed();
								}
							}, message, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);

						default:
							tvError.setText("");
					}
				}
			});

		}
	};

	/**
	 * Procedure Listener
	 */
	private ProcedureListener procedureListener = new ProcedureListener(){

		// Lets the user choose the procedure: OTA mode is passed to the library as 0 on the main
		// looper, three-byte mode as 1 directly from the click.
		@Override
		public void onOTAModeChoosing() {
			Log.v(TAG, "onOTAModeChoosing()");
			ChooseOTAModeDialog.newInstance(new ChooseOTAModeDialog.onClickListener() {
				@Override
				public void OTAMode() {
					Handler dialogHandler = new Handler(getActivity().getBaseContext().getMainLooper());
					dialogHandler.post(new Runnable() {
						public void run() {
							ota_main.ProcedureChoose(0);
						}
					});
				}

				@Override
				public void ThreeByteMode() {
					ota_main.ProcedureChoose(1);
				}
			}).show(getActivity().getFragmentManager(), ChooseOTAModeDialog.TAG);
		}

		// The progress bar's maximum becomes the library's total and both bar and percent restart
		// at 0.
		@Override
		public void onProgressInit(final int progressValue) {
			Log.v(TAG, "onProgressInit("+progressValue+")");
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					pgbProgress.setProgress(0);
					tvPercent.setText("0%");
					pgbProgress.setMax(progressValue);

				}
			});
		}

		// Reports the device's flow mode (1, 2 or 3) and status. The mode is stored in OTAmode and
		// is also used as the flow type when restoring saved files. A device-ready status with
		// startUpdatingFlag set means the update was already started before a reconnect, so it
		// continues without the button.
		@Override
		public void onRemoteDeviceInformationChecked(int mode,
				int proceCurrentStatus, BluetoothGattService service) {
			Log.i(TAG, "onRemoteDeviceInformationChecked("+mode+", "+proceCurrentStatus+")");
			showOTAuUID(service);
			OTAmode = mode;
			if (mode == 1) {
				initialChooseFileBtnText(mode, 1);
				// Cyclic mode overrides the restored file with the current cyclic file.
				if (cyclicAutoUpdate){
					ota_main.importFile(CyclicAutoUpdateFileList1
                            .get(CyclicAutoUpdateCounter), 1);
				}
				// While the device is still enabling OTA, all controls stay disabled until a later
				// report.
				if (proceCurrentStatus == OTA_Main.ENABLING_OTA_FUNCTION){
					btnChooseFile.setEnabled(false);
                    startButtonSetEnable(false);
					tvStatusBar.setText("OTA function enabling...");
				} else if (proceCurrentStatus == OTA_Main.DEVICE_IS_READY){
					if (startUpdatingFlag){
						btnChooseFile.setEnabled(false);
                        startButtonSetEnable(false);
						tvPercent.setVisibility(View.VISIBLE);
						//OTA library
						ota_main.startUpdate();
					}else{
						btnChooseFile.setEnabled(true);
                        startButtonSetEnable(true);
						tvStatusBar.setText("Ready for update");
						onReadyForUpdate();
					}
				} else if (proceCurrentStatus == OTA_Main.UPDATE_IS_COMPLETE){
					btnChooseFile.setEnabled(false);
					btnChooseFile.setText("done");
                    startButtonSetEnable(false);
				}


			} else if (mode == 2){

				// UPDATE_IS_COMPLETE is not stored, so OTAFlow2Status keeps the last binary step.
				if (proceCurrentStatus != OTA_Main.UPDATE_IS_COMPLETE){
					OTAFlow2Status = proceCurrentStatus;
				}
				// Special handle in FLOW2
				initializeFlow2FileChooseButton();

				initialChooseFileBtnText(mode, 1);
				initialChooseFileBtnText(mode, 2);

				if (cyclicAutoUpdate){
					ota_main.importFile(CyclicAutoUpdateFileList1
                            .get(CyclicAutoUpdateCounter), 1);
					ota_main.importFile(CyclicAutoUpdateFileList2
                            .get(CyclicAutoUpdateCounter), 2);
				}

				if (proceCurrentStatus == OTA_Main.ENABLING_OTA_FUNCTION) {
					btnChooseFile.setEnabled(false);
					btnChooseFile2.setEnabled(false);
                    startButtonSetEnable(false);
					tvStatusBar.setText("OTA function enabling...");
				} else if (proceCurrentStatus == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN1){
					if (startUpdatingFlag){
						btnChooseFile.setEnabled(false);
						btnChooseFile2.setEnabled(false);
						btnChooseFile2.setText("loading Lib.bin");
                        startButtonSetEnable(false);
						tvPercent.setVisibility(View.VISIBLE);
						ota_main.startUpdate();
					}else{
						btnChooseFile.setEnabled(true);
						btnChooseFile2.setEnabled(true);
                        startButtonSetEnable(true);
						tvStatusBar.setText("Ready for update");
						onReadyForUpdate();
					}
				} else if (proceCurrentStatus == OTA_Main.FLOW2_DEVICE_IS_READY_FOR_BIN2){
					// Device waiting for the App binary: if the update was started it continues;
					// otherwise the controls stay locked and the library is asked for
					// reOTARequest.
					if (startUpdatingFlag){
						btnChooseFile.setEnabled(false);
						btnChooseFile.setText("loading App.bin");
						btnChooseFile2.setEnabled(false);
						btnChooseFile2.setText("done");
                        startButtonSetEnable(false);
						tvPercent.setVisibility(View.VISIBLE);
						ota_main.startUpdate();
					}else{
						btnChooseFile.setEnabled(false);
						btnChooseFile2.setEnabled(false);
                        startButtonSetEnable(false);
						ota_main.reOTARequest();
						Log.i(TAG, "Process re-ota");
					}
				}else if (proceCurrentStatus == OTA_Main.UPDATE_IS_COMPLETE){
					btnChooseFile.setEnabled(false);
					btnChooseFile.setText("done");
					btnChooseFile2.setEnabled(false);
					btnChooseFile2.setText("done");
                    startButtonSetEnable(false);
				}
			} else if (mode == 3){
				// Three-byte mode shows UUIDs from UuidManager instead of the service's own.
				check3byteUUID();
				if (startUpdatingFlag){
					btnChooseFile.setEnabled(false);
                    startButtonSetEnable(false);
					ota_main.startUpdate();
				}else{
					btnChooseFile.setEnabled(true);
                    startButtonSetEnable(true);
					tvStatusBar.setText("Ready for update");
					onReadyForUpdate();
				}
			}

		}

		// Progress is truncated to an int; for example 512 of 2048 shows 25%. While paused, the
		// same value updates notification 1.
		@Override
		public void onProgressUpdate(final double progress, final double max) {
			
			// The first progress report closes any pending speed-change dialog, since the transfer
			// is running.
			if (slowModeChangeNotificationDialog != null){
				slowModeChangeNotificationDialog.dismiss();
				slowModeChangeNotificationDialog = null;
			}

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					pgbProgress.setProgress((int)progress);
					tvPercent.setText(String.valueOf((int)(progress/max*100))+"%");
					if (pauseUpdating){
						final String percent = String.valueOf((int)(progress/max*100))+"%";
						builder.setProgress((int)max, (int)progress, false)
								.setContentText(percent);
						manager.notify(1, builder.build());
					}
				}
			});
		}

		// Only the flow-selection feature is handled; the chosen flow is passed back to the
		// library.
		@Override
		public void FeatureSupported(int feature) {
			Log.i(TAG, "FeatureSupported("+feature+")");
			if (feature == OTA_Main.FEATURE_TYPE_FLOW_SELECT){
				FlowSelectionDialog dialog = FlowSelectionDialog.newInstance();
				dialog.setListener(new FlowSelectionDialog.FlowSelectionListener() {
					@Override
					public void OnSelected(int flow) {
						ota_main.selectFlow(flow);
					}
				});
				dialog.show(getActivity().getSupportFragmentManager(), FlowSelectionDialog.TAG);
			}
		}

		// On success in cyclic mode, advances to the next file pair, wrapping with a full-pass
		// count (with 3 files, counter 2 becomes 3, equals the size, so the pass count rises and
		// the counter returns to 0), resets the procedure and disconnects. Otherwise it reports
		// success or failure by dialog or notification.
		@Override
		public void onProcedureFinished(final boolean isSuccess) {
			Log.v(TAG, "onProcedureFinished("+isSuccess+")");
			if (isSuccess) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Log.v(TAG, "cyclicAutoUpdate: " + cyclicAutoUpdate);
						if (cyclicAutoUpdate) {
							CyclicAutoUpdateCounter++;
							if (CyclicAutoUpdateCounter == CyclicAutoUpdateFileList1.size()) {
								TotalCycleCounter++;
								CyclicAutoUpdateCounter = 0;
							}
							Log.v(TAG, "Phase: " + TotalCycleCounter + ", Next bin number: " + CyclicAutoUpdateCounter + "/" + CyclicAutoUpdateFileList1.size());
							Log.v(TAG, "Scan result: "+ advIntervalRecorder);
							tvCyclicAutoOTAMessage.setText("Phase: " + TotalCycleCounter + ", Next bin number: " + CyclicAutoUpdateCounter);
							ota_main.newProcedure();
							cyclicAutoUpdateNextPhaseFlag = true;
							// The disconnect runs on a separate thread; onDisconnected then
							// reconnects, and the next device-ready report imports the next pair.
							new Thread(new Runnable(){
								@Override
								public void run() {
									try{
										activeDisconnect();
									}catch (Exception e){
										e.printStackTrace();
									}
								}
							}).start();

						} else {
							// Success is remembered for onResume, and the result is shown as a
							// dialog unless the screen is paused.
							saveLastFirmVerChkResult = true;
							tvStatusBar.setText(R.string.update_successfully);
							if (!pauseUpdating) {
								ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
									@Override
									public void onDismiss() {
										getActivity().onBackPressed();
									}
								}, R.string.update_successfully, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
							} else {
								builder.setContentTitle(getResources().getText(R.string.notification_title))
										.setContentText(getResources().getText(R.string.update_successfully))
										.setContentIntent(contentIntent);
								Notification noti = builder.build();
								noti.flags = Notification.FLAG_AUTO_CANCEL;
								manager.notify(1, noti);
							}
							endTag();

							// Only a successful non-cyclic update writes the stored updating
							// result.
							MainActivity.editor.putInt(getString(R.string.updating_result), 0);
							MainActivity.editor.commit();
						}
					}
				});
			} else {
				// A failed finish is remembered for onResume and reported by dialog or
				// notification.
				saveLastFirmVerChkResult = false;
				Log.v(TAG, "After update, if the version doesn't match, that means update failed.");
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!pauseUpdating) {
							ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
								@Override
								public void onDismiss() {
									getActivity().onBackPressed();
								}
							}, R.string.update_unsuccessfully, false)
									.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
						} else {
							builder.setContentTitle(getResources().getText(R.string.notification_title))
									.setContentText(getResources().getText(R.string.update_unsuccessfully))
									.setContentIntent(contentIntent);
							Notification noti = builder.build();
							noti.flags = Notification.FLAG_AUTO_CANCEL;
							manager.notify(1, noti);
						}
					}
				});
			}
		}

		// Shown only when visible; onResume shows the held dialog later if it was created but
		// never added.
		@Override
		public void onProcedureEnd() {
			if (!pauseUpdating) {
				procedureEndDialog = ErrorDialog.newInstance(R.string.procedure_end_message, false);
				procedureEndDialog.show(getActivity().getFragmentManager(), ErrorDialog.TAG);
			}
		}
	};

	/**
     * Notification Listener
     */
	private NotificationListener notificationListener = new NotificationListener(){

		// ModifyTitle only changes the shared builder, so the new title appears with the next
		// notify.
		@Override
		public void ModifyTitle(CharSequence title) {
			builder.setContentTitle(title);
		}

		// Posts notification 1 with the title and text; it is removed when tapped, which opens the
		// main screen.
		@Override
		public void SetAndShow(CharSequence title, CharSequence text) {
			builder.setContentTitle(title)
				   .setContentText(text)
				   .setContentIntent(contentIntent);
			Notification noti = builder.build();
			noti.flags = Notification.FLAG_AUTO_CANCEL;
			manager.notify(1, noti);

		}

		// Only logs; notification progress is set by onProgressUpdate.
		@Override
		public void SetProgress(String PercentProgress) {
			Log.v(TAG, "SetProgress("+PercentProgress+")");
		}
	};
	
	/**
	 * BLE event Listener
	 */
    private BleServiceListener bleServiceListener = new BleServiceListener() {

		// Resets reconnect and severe-error state, stops scanning and every retry timer, closes
		// timeout and procedure-end dialogs, and shows the connected look. On the first connection
		// only, arms a 10-second timer that raises the discovery-timeout dialog if the GATT state
		// is still non-zero.
		@Override
		public void onConnected() {
			Log.v(TAG, "onConnected()");
            startCountDownFlag = false;
            reconnFailedNotifyTriggerPhase = 0;
			remoteSevereErrorOccurred = false;
            ota_main.stopScan();

			// 1. init advIntervalRecorder
			if (advIntervalRecorder != null){
				// Stats restart on the next sighting of each device, so the time spent connected
				// is not counted as an advertising gap.
				for (String address : advIntervalRecorder.keySet()) {
					CyclicOTAInfo cyclicOTAInfo = advIntervalRecorder.get(address);
					cyclicOTAInfo.startDetect = false;
					advIntervalRecorder.put(address, cyclicOTAInfo);
				}
			}

            // 2.Remove threads of reconnection and discovering service
			connectHandler.removeCallbacksAndMessages(null);
            onConnectedRemovingThreads();

            if (connectionTimeoutDialog != null){
            	connectionTimeoutDialog.dismiss();
			}

            // The procedure-end dialog is kept while paused so onResume can still show it.
            if (procedureEndDialog != null && !pauseUpdating){
				procedureEndDialog.dismiss();
				procedureEndDialog = null;
			}

			startConnectFlag = false;

            tvConnectedDeviceName.setText(deviceName);
			tvConnectedMacAddress.setText(deviceAddress);
			imgConnect.setImageResource(R.drawable.connect_checkmark);
			pgbProgress.setProgressDrawable(getResources().getDrawable(
					R.drawable.custom_progressbar1));
			pgbProgress.setProgress(0);
			tvPercent.setVisibility(View.INVISIBLE);

			if (isFirstConnect) {

				final Thread timeoutNotifier = new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 2;
						hTimeoutChecker.sendMessage(msg);
					}
				});
				
				if (!serviceDiscoverCountDownFlag) {
					discoverServiceCountDown = new CountDownTimer(10000,10000) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							serviceDiscoverCountDownFlag = true;
						}
						@Override
						public void onFinish() {
							// A GATT state of 0 is logged as successful discovery; any other value
							// raises the discovery-timeout dialog unless the fragment is
							// destroyed.
							if (ota_main.getBleManager().getGattState() != 0){
								if (!onDestroyed){
									timeoutNotifier.start();
								}else{
									Log.v(TAG, "UpdatedFragment has destroyed.");
								}
							}else{
								Log.v(TAG, "Discover successfully.");
							}
							serviceDiscoverCountDownFlag = false;
						}
					}.start();
				}
				isFirstConnect = false;
			}
		}

		// Closes the GATT, locks the controls, starts the reconnect countdown once per outage and
		// reconnects: directly when the target is bonded and disconnected, otherwise by scanning.
		// After a severe error it stops the countdown instead and does not reconnect.
		@Override
		public void onDisconnected(int status) {

			Log.v(TAG, "onDisconnected()");

			ota_main.getBleManager().close();
			imgConnect.setImageResource(R.drawable.connect_cross);
			pgbProgress.setProgressDrawable(getResources().getDrawable(
					R.drawable.custom_progressbar2));
			btnChooseFile.setEnabled(false);
			btnChooseFile2.setEnabled(false);
			miCycleMode.setEnabled(false);
			miCloseCycleMode.setEnabled(false);
            startButtonSetEnable(false);
			startConnectFlag = false;

            // The guard keeps repeated disconnect reports from restarting the countdown seconds.
            if (!startCountDownFlag){
                startCountDownFlag = true;
				disconnectedCountDownTimer = 0;
            }

			if (pgbProgress.getProgress() > 0 && pgbProgress.getProgress() < pgbProgress.getMax()){ // disconnected while data was still being transferred
				Log.i(TAG, "Unknown reason abort from the remote device, re-construct gatt object.");
				ota_main.getBleManager().close();
				tvStatusBar.setText(
						getResources().getString(R.string.disconnected)
						+getResources().getString(R.string.update_unsuccessfully));
			} else {
				tvStatusBar.setText(R.string.disconnected);
			}
			Log.i(TAG, "remoteSevereErrorOccurred: "+remoteSevereErrorOccurred);
			if (!remoteSevereErrorOccurred){
				pairedDevices = ota_main.getBluetoothAdapter().getBondedDevices();

				boolean connectDeviceHadPaired = false;

				int autoConnectMode = MainActivity.sharedPref.getInt(getString(R.string.auto_connection_mode), 0);
				Log.i(TAG, "AUTO_CONNECT_MODE: " + autoConnectMode);
				boolean autoConnectFlag = (autoConnectMode == 1)? true : false;

				for (BluetoothDevice b : pairedDevices) {

					// The bonded list is matched against the original target address from the
					// arguments.
					if (deviceAddress.equals(b.getAddress())) {
						Log.i(TAG, "Target device has been paired.");
						if (ota_main.getBleManager().getConnectionState() == STATE_DISCONNECTED) {
							ota_main.getBleManager().connect(getActivity(), deviceAddress, autoConnectFlag);
							connectDeviceHadPaired = true;
						}
						break;
					}
				}
				Log.i(TAG, "skipScanning: "+connectDeviceHadPaired);
				if (!connectDeviceHadPaired){
					ota_main.startScan();
				}
			} else {
				startCountDownFlag = false;
			}
            isActiveDisconnect = false;
			// Later service connections now skip the first-connection retry loop.
			continueOnDisconnectedProcedure = true;
		}

		@Override
		public void onDataAvailable(String service, String characteristic,
				String property, byte[] value) {
		}

		// Cancels the discovery timeout and closes its dialog; isServiceDiscover lets onResume
		// refresh the buttons. Flow type 0 keeps both file buttons disabled.
		@Override
		public void onServiceDiscovered(BluetoothGatt gatt, int status) {
			
			Log.v(TAG, "onServiceDiscovered()");
			
			if (discoverServiceCountDown != null){
				discoverServiceCountDown.cancel();
				discoverServiceCountDown = null;
			}
			
			isServiceDiscover = true;
			if (serviceDiscoveryTimeoutDialog != null){
				serviceDiscoveryTimeoutDialog.dismiss();
			}
			if (ota_main.getFlowType() == 0){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnChooseFile.setEnabled(false);
						btnChooseFile2.setEnabled(false);
					}
				});
			}
		}
	};
	
	/**
	 * Advertising-interval statistics for one device address in cyclic mode; 100000 ms is the
	 * starting value for the shortest interval, and new records start detecting at once.
	 */
	private class CyclicOTAInfo {
		long theLastScannedTiming = System.currentTimeMillis();
		long shortestAdvInterval = 100000;
		long longestAdvInterval = 0;
		boolean startDetect = true;

		@Override
		public String toString() {
			return "shortest: " + shortestAdvInterval + ", longest: " + longestAdvInterval;
		}
	}

	/**
	 * Returns the address of the last scan result that matched the target, or empty before any
	 * match.
	 */
	public static String getTheDeviceAddrWhichHadConnected(){
		return currentConnectTargetAddress;
	}
	
	/**
	 * Puts every flag that controls reconnects, timeouts and pausing back to its start value, for
	 * a new procedure.
	 */
	private void initialVariables(){
		onDestroyed = false;
		isFirstConnect = true;
        serviceDiscoverCountDownFlag = false;
        startUpdatingFlag = false;
		currentConnectTargetAddress = "";
		timerCounter = 0;
		bleSwitchStatus = true;
		RecoverGatt = false;
		pauseUpdating = false;
		firstScanAndReconnect = null;
		secondScanAndReconnect = null;
	}

	/**
	 * Logs a banner after a successful non-cyclic update.
	 */
	private void endTag(){
		Log.v(TAG, "***************************************\n" +
				   "*****$$$$$$$****$$***$$****$$$$$*******\n" +
				   "*****$$*********$$$**$$****$$**$$$*****\n" +
				   "*****$$$$$$$****$$*$*$$****$$***$$*****\n" +
				   "*****$$*********$$**$$$****$$**$$$*****\n" +
				   "*****$$$$$$$****$$***$$****$$$$$*******\n" +
				   "***************************************\n");
	}

	/**
	 * True from onPause to onResume; while true, results and progress go to the notification
	 * instead of dialogs.
	 */
	private boolean pauseUpdating = false;
	/**
	 * Builds the shared notification parts: a pending intent that reopens MainActivity with
	 * NEW_TASK and CLEAR_TOP and a long extra named MainPageDelay, and one builder reused for
	 * progress, results and the reset notice.
	 */
	private void initialNotification(){
		manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo64);
        
        notificationIntent = new Intent(getActivity(), MainActivity.class);
        
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
        		Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("MainPageDelay", (long)2);
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent with request code
        // 0.
        contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
        builder = new NotificationCompat.Builder(getActivity().getBaseContext());
		builder.setSmallIcon(R.drawable.logo32)
			    .setWhen(System.currentTimeMillis());
	}

	/**
	 * Used only as a Runnable posted on timerTaskHandler every second. After a disconnect the
	 * status shows 0, 1, 2... seconds; when the count reaches a multiple of 30, scanning stops if
	 * still disconnected with the adapter on, and the Bluetooth reset step runs.
	 */
	Thread countDown = new Thread(new Runnable() {
		@Override
		public void run() {

            if (startCountDownFlag){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String countDownTimerMsg = "Trying to connect to the device ...(" + String.valueOf(disconnectedCountDownTimer) + "s)\n";
						tvStatusBar.setText(countDownTimerMsg);
					}
				});
				disconnectedCountDownTimer++;
				if (disconnectedCountDownTimer % 30 == 0){
					if (disconnectedCountDownTimer % 30 < 3){
						if (ota_main.getBleManager().getConnectionState() != STATE_CONNECTED
								&& ota_main.getBleManager().getBluetoothAdapter().isEnabled()){
							ota_main.stopScan();
						}
						PopTheResetBlutoothDialog();
					}
				}
            }
			// The loading counter advances only while an activity is attached.
			if (progressCdFlag){

				if (getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cdProgress.setText(String.valueOf(progressCdCounter));
						}
					});
					progressCdCounter++;
				}else {
					Log.v(TAG, "getActivity() is null.");
				}
			}
			timerTaskHandler.postDelayed(countDown, 1000);
		}
	});
	/**
	 * Runs the countDown loop; onDestroy removes its callbacks.
	 */
	private Handler timerTaskHandler = new Handler();
	private Timer timer;
	private TimerTask timerTask;
	private TimerTask timerTask2;

	/**
	 * Ends the reconnect countdown. In cyclic mode, or after the user dismisses the dialog
	 * otherwise, closes the GATT and turns the adapter off so rBleSwitchChecker can turn it back
	 * on and scan again. While paused it posts a notice and sets phase 1 for onResume.
	 */
	private void PopTheResetBlutoothDialog(){
		Log.i(TAG, "PopTheResetBlutoothDialog()");

		if (procedureEndDialog!=null && !pauseUpdating){
			procedureEndDialog.dismiss();
			procedureEndDialog = null;
		}

		startCountDownFlag = false;

		// While the dialog is up, btResetDialogPopped stops the adapter watcher from acting.
		if (!pauseUpdating) {
			btResetDialogPopped = true;
			Log.v(TAG, "cyclicAutoUpdate: "+cyclicAutoUpdate);
			if (cyclicAutoUpdate){
				btResetDialogPopped = false;
				if (ota_main.getBleManager().getBluetoothAdapter().isEnabled()){
					Log.i(TAG, "Auto disable bluetooth");
					ota_main.getBleManager().close();
					ota_main.getBleManager().getBluetoothAdapter().disable();
				}
			}else {
				ErrorDialog.newInstance(new ErrorDialog.onOneClickListener() {
					@Override
					public void onDismiss() {
						btResetDialogPopped = false;
						if (ota_main.getBleManager().getBluetoothAdapter().isEnabled()) {
							Log.i(TAG, "Disable bluetooth");
							ota_main.getBleManager().close();
							ota_main.getBleManager().getBluetoothAdapter().disable();
						}
					}
				}, R.string.reset_bt_notification, false).show(getActivity().getFragmentManager(), ErrorDialog.TAG);
			}
		} else {
			builder.setContentTitle(getResources().getText(R.string.bt_reset_notifying_title))
					.setContentText(getResources().getText(R.string.bt_reset_notifying));
			Notification noti = builder.build();
			noti.flags = Notification.FLAG_AUTO_CANCEL;
			manager.notify(1, noti);
			reconnFailedNotifyTriggerPhase = 1;
		}
	}

	/**
	 * Appends the wrong-procedure code to the current status text instead of replacing it.
	 */
	private void detectedWrongProcedure(final String errorCode){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvStatusBar.setText(tvStatusBar.getText()+"\nWrong procedure!! error code: ["+errorCode+"]");
			}
		});
	}

	/**
	 * Disconnects on purpose; onDisconnected still runs its usual reconnect steps.
	 */
	private void activeDisconnect(){
		ota_main.getBleManager().disconnect();
        isActiveDisconnect = true;
	}

	/**
	 * Used after settings changed: shows the last service's IDs and a disconnected look, then
	 * binds the service again.
	 */
	private void recoverScreen(){
		this.showOTAuUID(OTAService);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imgConnect.setImageResource(R.drawable.connect_cross);
				pgbProgress.setProgressDrawable(getResources().getDrawable(
						R.drawable.custom_progressbar2));
				tvStatusBar.setText(R.string.disconnected);
			}
		});
		this.bindBleService();
	}

    /**
     * Static so library callbacks can update the status line; the second line shows the library's
     * procedure status.
     */
    public static void updateStatusBar(Activity activity, int messageID){
        final String outputMessage = (String) activity.getResources().getText(messageID);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatusBar.setText(outputMessage+"\n"+ota_main.getProcedureStatus());
            }
        });
    }

    /**
     * Every change to the start button's enabled state is logged.
     */
    private void startButtonSetEnable(boolean flag){
        Log.v(TAG, "btnStartUpdate.setEnabled("+flag+")");
        btnStartUpdate.setEnabled(flag);
    }
}
