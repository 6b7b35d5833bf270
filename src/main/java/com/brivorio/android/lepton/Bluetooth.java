/*
 * Runs a Bluetooth LE link between this app and a VR server. It derives the service, write and
 * notify UUIDs from an app name, scans for servers that advertise that service, connects over GATT
 * and subscribes to notifications. Outgoing text commands wait in a queue that a background write
 * thread drains every 30 ms, while binary pose packets keep only the newest one and go out only
 * when the queue is empty. Incoming notifications build up in a buffer until a packet shorter than
 * 20 bytes arrives, and the message is then decoded as a binary object update, as gzip data or as
 * a text command that is run locally or passed on to a WebSocket. All state is static and is
 * shared by the UI thread, the scan and GATT callbacks and the write thread, and init must run
 * first because it fetches the adapter and starts the write thread.
 */
package com.brivorio.android.lepton;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.java_websocket.WebSocket;

public class Bluetooth {

	public static String TAG = "Lepton";
	/**
	 * Request code passed with the enable-Bluetooth intent so the activity's result can be matched
	 * to this request.
	 */
	private static int REQUEST_ENABLE_BT = 1;

	private static BluetoothAdapter bluetoothAdapter;
	private static BluetoothLeScanner scanner;
	private static double startTime;
	/**
	 * Devices found by the current scan, in discovery order; the index given to connect and the
	 * device menu both refer to this order.
	 */
	private static Vector<BluetoothDevice> matchedDevices = new Vector<BluetoothDevice>();
	/**
	 * Name of the chosen server, or empty when none is chosen. While it is non-empty, the scan
	 * callback ignores every other device name and reconnects to the first match without showing a
	 * menu.
	 */
	public static String LAST_CONNECTED_DEVICE = "";
	
	/**
	 * NO_WRITE_RESPONSE is read only in setUUIDs, so changing it affects the next placeholder
	 * write characteristic. When ALLOW_WIFI is false, connectionMenu skips the menu and starts
	 * Bluetooth directly.
	 */
	public static boolean NO_WRITE_RESPONSE = true, ALLOW_WIFI = true;

	private static BluetoothDevice matchedDevice;

	private static String notifyCharacteristicUUID, writeCharacteristicUUID;

	/**
	 * setUUIDs creates placeholder characteristics, and onServicesDiscovered replaces them with
	 * the server's own characteristic objects.
	 */
	private static BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;

	private static BluetoothGatt bluetoothGatt;

	private static Callback bluetoothCallback;

	private static final long SCAN_PERIOD = 10000;

	private static BluetoothAdapter.LeScanCallback leScanCallback;

	private static Handler handler;

	private static ScanResults scanResults;

	private static boolean scanning;

	/**
	 * Text commands waiting to be written. sendToServer adds to it and WriteThread removes the
	 * head, and the head is removed only after a successful write, so commands keep their order.
	 */
	private static Vector<byte[]> writeQueue = new Vector<byte[]>();

	/**
	 * Filled by getBondedDevices in the same order as the names it returns, so connectBonded's
	 * index matches that list.
	 */
	private static Vector<BluetoothDevice> bondedDevices = new Vector<BluetoothDevice>();

	/**
	 * Number of notifications received. It is reset to 0 when the model is requested, so the first
	 * notification after that marks the start time of the transfer.
	 */
	private static int packetsCount;

	/**
	 * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
	 * to it asks the peripheral to start sending notifications.
	 */
	private static final String CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Newest binary pose packet. Each new pose overwrites it, so stale poses are dropped rather
	 * than queued.
	 */
	private static byte[] lastClientModelView = null;

	/**
	 * Quotes each name into a list literal: two devices A and B give "['A','B']", and an empty
	 * list gives "[]".
	 */
	public static String getMatchedDevices() {
		String list = "[";
		for (int i=0; i<matchedDevices.size(); i++) {
			if (i>0) {
				list += ",";
			}
			list += "'" + matchedDevices.elementAt(i).getName()+"'";
		}
		list += "]";
		return list;
	}

	/**
	 * Rebuilds bondedDevices from the adapter's paired set so the indexes match the returned
	 * string. Needs bluetoothAdapter, which init sets.
	 */
	public static String getBondedDevices() {
		bondedDevices.clear();
		String list = "[";
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		boolean first = true;
		for (BluetoothDevice device : pairedDevices) {
			if (!first) {
				list += ",";
			}
			first = false;
			bondedDevices.add(device);
			list = list + "'" + device.getName() + "'";
			Log.w(TAG, "Connected device: " + device.getName());
		}
		list += "]";
		return list;
	}
	
	/**
	 * Non-null only while reconnect rescans for a known device. startScan then keeps the earlier
	 * matches, and onScanResult refreshes the matching entry instead of adding a new one.
	 */
	private static String RESCAN_FOR_DEVICE;

	/**
	 * The service UUID (offset 0, stored in Lepton.UUID), the write UUID (offset 1) and the notify
	 * UUID (offset 2) come from the same name, so they differ only in the fourth byte. A null name
	 * lets uuidFromBaseURL choose the name.
	 */
	public static void setUUIDs(String CDNName) {
		Lepton.UUID = uuidFromBaseURL(0, CDNName);
		writeCharacteristicUUID = uuidFromBaseURL(1, CDNName);
		writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(writeCharacteristicUUID),
				NO_WRITE_RESPONSE ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE :
									BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		notifyCharacteristicUUID = uuidFromBaseURL(2, CDNName);
		notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(notifyCharacteristicUUID),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY |
						BluetoothGattCharacteristic.PROPERTY_READ,
				 BluetoothGattCharacteristic.PERMISSION_READ);
	}

	/**
	 * If an adapter already exists, CONTAINERVR mode drops the connection and goes on to the full
	 * setup, while other modes restart the search and return at once when Bluetooth is on. The
	 * full setup resets the UUIDs, gets the adapter, then either asks the user to enable Bluetooth
	 * or starts scanning.
	 */
	public static boolean init() {
		if (bluetoothAdapter!=null) {
			if (Lepton.CONTAINERVR) {
				disconnect();
			}
			else if (bluetoothAdapter.isEnabled()) {
				search();
				return true;
			}
		}
		// Resets the UUIDs to the default name, which undoes any fixed-name UUIDs set earlier in
		// CONTAINERVR mode.
		setUUIDs(null);
		Log.w(TAG, "UUID from BASE_URL: " + Lepton.UUID);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Log.w(TAG, "Device does not support Bluetooth");
			return false;
		} else {
			Log.w(TAG, "Device supports Bluetooth");
		}

		// When Bluetooth is off, only the system enable dialog is shown and no scan starts. A
		// later init call with the adapter on goes through search.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			Lepton.activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			Log.w(TAG, "Bluetooth is enabled");
			startScan();
		}
		
		// The thread sets this flag itself when its run starts.
		if (!WRITE_THREAD_STARTED) {
			new Thread(new WriteThread()).start();
		}

		return true;
	}

	/**
	 * Records which VR menu is showing, so handleMenuItem can read a selected index correctly.
	 */
	enum MENU {NONE, CONNECTION_MENU_MODE, DEVICE_MENU_MODE, RESCAN_MENU_MODE, LEPTONVR_MENU_MODE};
	
	/**
	 * Item 0 is only the version label; items 1 and 2 choose WiFi or Bluetooth in handleMenuItem.
	 */
	public static void connectionMenu() {
		if (ALLOW_WIFI) {
			String []menuOptions;
			Log.w(TAG, "Show Connection menu");
			menuOptions = new String[] {"(App Version " + Version.VERSION + ")",
				"Connect over WiFi", "Connect over Bluetooth"};
			LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0.0f, 0.0f, 0.0f,
				menuOptions, "Arial", 32);
			VR_Client.VR_MENU_MODE = true;
			menu = MENU.CONNECTION_MENU_MODE;
		}
		else {
			Bluetooth.init();
		}
	}
	
	/**
	 * Has a single item; selecting it restarts the scan through handleMenuItem.
	 */
	public static void rescanMenu() {
		String []menuOptions = new String[] {"Ensure the app is running on iPAD in 3D view and RESTART SCAN"};
		LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0.0f, 0.0f, 0.0f,
				menuOptions, "Arial", 32);
		VR_Client.VR_MENU_MODE = true;
		menu = MENU.RESCAN_MENU_MODE;
	}	

	public static MENU menu = MENU.NONE;
	
	/**
	 * which is an index into the menu currently shown. Index 0 of the connection menu is the
	 * version label, so it returns without closing the menu. In the device menu, the index selects
	 * from matchedDevices.
	 */
	public static void handleMenuItem(int which) {
		Log.w(TAG, "***** Handle menu item " + which + " of " + menu);
		if (menu == MENU.CONNECTION_MENU_MODE && which == 0) {
			return;
		}
		LeptonVRDialog.dismissVRDialog();
		switch (menu) {
			case CONNECTION_MENU_MODE:
				menu = MENU.NONE;
				VR_Client.VR_MENU_MODE = false;
				if (which == 1) {
					Lepton.BLUETOOTH_ENABLED = false;
					new VR_Client();
					VR_Client.connect();
				}
				if (which == 2) {
					Lepton.BLUETOOTH_ENABLED = true;
					Bluetooth.init();
				}
				break;
			case DEVICE_MENU_MODE:
				Bluetooth.connect(which);
				break;
			case RESCAN_MENU_MODE:
				menu = MENU.NONE;
				Bluetooth.startScan();
				break;
		}
	}	

	/**
	 * In CONTAINERVR mode, indexes of 100 or more choose the fixed-name UUIDs and have 100
	 * subtracted; for example 102 connects matchedDevices[2] with those UUIDs. Lower indexes use
	 * CDN_FOR_VRSERVER. The stored name limits later scans to this device.
	 */
	public static void connect(int which) {
		if (Lepton.CONTAINERVR) {
			if (which >= 100) {
				setUUIDs("1234567890123456");
				which -= 100;
			}
			else {
				setUUIDs(Lepton.CDN_FOR_VRSERVER);
			}
		}
		menu = MENU.NONE;
		matchedDevice = matchedDevices.elementAt(which);
		Log.w(TAG, "Bluetooth.connect LAST_CONNECTED_DEVICE="+LAST_CONNECTED_DEVICE + " BLUETOOTH_CONNECTION_LOST=" + BLUETOOTH_CONNECTION_LOST);
		LAST_CONNECTED_DEVICE = matchedDevice.getName();
		reconnect();
	}
	
	/**
	 * Like connect, but the index is into bondedDevices from getBondedDevices, and it uses the
	 * CDN_FOR_VRSERVER UUIDs in every mode.
	 */
	public static void connectBonded(int which) {
		setUUIDs(Lepton.CDN_FOR_VRSERVER);
		matchedDevice = bondedDevices.elementAt(which);
		LAST_CONNECTED_DEVICE = matchedDevice.getName();
		reconnect();
	}

	/**
	 * Queues three commands in this order. Only the middle one is stamped, so if no notification
	 * arrives within WRITE_TIMEOUT, a later send shows the not-responding dialog (when
	 * AUTO_RECONNECT is set).
	 */
	public static void requestSceneState() {
		if (!Lepton.CONTAINERVR) {
			Bluetooth.sendToServer("lepton.fireEvent('vrDisplayOn(true,OculusQuest)')");
			Bluetooth.sendToServer("lepton.requestSceneState", true, true);
			Bluetooth.sendToServer("lepton.fireEvent('vrStable')");
		}
	}
	
	private static String uuidFromBaseURL(int offset) {
		return uuidFromBaseURL(offset, null);
	}

	// Builds a UUID from the hex codes of the app name bytes; offset distinguishes service, write and notify
	private static String uuidFromBaseURL(int offset, String CDNName) {
		// With no name given, CDN_FOR_VRSERVER is used in LEPTONVR or CONTAINERVR mode or when
		// BASE_URL has neither host; otherwise the last path segment of BASE_URL is used. Each
		// byte becomes hex, which is two digits for printable ASCII, and the offset is added to
		// byte 3. For "abcdefgh" with offset 1 this gives "61626365-0066-0067-0068-000000000000";
		// byte 4 is skipped for names under 16 characters.
		String appName;
		if (CDNName == null) {
			if (Lepton.LEPTONVR || Lepton.CONTAINERVR || (!ContentManagerQS.BASE_URL.contains("content.vendor.example") && !ContentManagerQS.BASE_URL.contains("apps.vendor.example"))) {
				appName = Lepton.CDN_FOR_VRSERVER;
			}
			else {
				int slashIndex = ContentManagerQS.BASE_URL.lastIndexOf("/");
				appName = ContentManagerQS.BASE_URL.substring(slashIndex + 1);
			}
		}
		else {
			appName = CDNName;
		}
		byte []bytes = appName.getBytes();
		StringBuffer uuid = new StringBuffer();
		uuid.append(Integer.toHexString(bytes[0]));
		uuid.append(Integer.toHexString(bytes[1]));
		uuid.append(Integer.toHexString(bytes[2]));
		uuid.append(Integer.toHexString(bytes[3] + offset));
		uuid.append("-");
		if (appName.length() < 16) {
			uuid.append("00");
			uuid.append(Integer.toHexString(bytes[5]));
			uuid.append("-");
			uuid.append("00");
			uuid.append(Integer.toHexString(bytes[6]));
			uuid.append("-");
			uuid.append("00");
			uuid.append(Integer.toHexString(bytes[7]));
			uuid.append("-");
			uuid.append("000000000000");
		}
		else {
			uuid.append(Integer.toHexString(bytes[4]));
			uuid.append(Integer.toHexString(bytes[5]));
			uuid.append("-");
			uuid.append(Integer.toHexString(bytes[6]));
			uuid.append(Integer.toHexString(bytes[7]));
			uuid.append("-");
			uuid.append(Integer.toHexString(bytes[8]));
			uuid.append(Integer.toHexString(bytes[9]));
			uuid.append("-");
			uuid.append(Integer.toHexString(bytes[10]));
			uuid.append(Integer.toHexString(bytes[11]));
			uuid.append(Integer.toHexString(bytes[12]));
			uuid.append(Integer.toHexString(bytes[13]));
			uuid.append(Integer.toHexString(bytes[14]));
			uuid.append(Integer.toHexString(bytes[15]));
		}
		return uuid.toString();
	}

	/**
	 * Shows a status dialog (except in CONTAINERVR mode), clears earlier matches unless a rescan
	 * is running, then starts a low-latency scan filtered by the service UUID. The start time it
	 * records drives both the scan timeout in onScanResult and the wait loop in reconnect.
	 */
	private static void startScan() {
		Log.w(TAG, "Bluetooth start scanning for " + Lepton.UUID + " LAST_CONNECTED_DEVICE=" + LAST_CONNECTED_DEVICE);
		if (!Lepton.CONTAINERVR) {
			String message;
			if (!LAST_CONNECTED_DEVICE.equals("")) {
				message = "Waiting for VR server (currently in AR mode) ";
			}
			else {
				message = "Scanning for VR servers available over Bluetooth ";
			}
			if (! ALLOW_WIFI) {
				message += "(v. " + Version.VERSION + ")";
			}
			if (AUTO_RECONNECT && BLUETOOTH_CONNECTION_LOST) {
				message = "Bluetooth connection lost. " + message;
			}
			LeptonVRDialog.createVRDialog(0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
					message, "Arial", 20);
			Log.w(TAG, message);
		}
		// Keeping the list during a rescan lets onScanResult find the known device by its index
		// and replace it.
		if (RESCAN_FOR_DEVICE == null) {
			matchedDevice = null;
			matchedDevices.clear();
		}
		scanner = bluetoothAdapter.getBluetoothLeScanner();
		ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
		settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		ScanSettings scanSettings = settingsBuilder.build();
		ScanFilter.Builder builder = new ScanFilter.Builder();
		builder.setServiceUuid(ParcelUuid.fromString(Lepton.UUID));
		Vector<ScanFilter> filters = new Vector<ScanFilter>();
		filters.add(builder.build());
		if (Lepton.CONTAINERVR) {
			// Also scan for the service UUID derived from the fixed name
			ScanFilter.Builder builderVR = new ScanFilter.Builder();
			String uuid = uuidFromBaseURL(0, "1234567890123456");
			Log.w(TAG, "Added " + uuid + " to filter");
			builderVR.setServiceUuid(ParcelUuid.fromString(uuid));
			filters.add(builderVR.build());
		}
		// A new callback object for each scan. stopScan must pass this same object to stop the
		// scan.
		scanResults = new ScanResults();
		scanner.startScan(filters, scanSettings, scanResults);
		SCANNING_START_TIME = Lepton.getTime();
	}

	/**
	 * Collects devices that advertise a matching service. Once SCANNING_TIMEOUT has passed since
	 * startScan, it either connects or offers a menu. That check runs only when a result arrives
	 * and is not ignored.
	 */
	static class ScanResults extends ScanCallback {

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(TAG, "******** onScanFailed errorCode=" + errorCode);
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Skips results with no device name and, while a server name is remembered, results
			// from any other name.
			if (result == null || result.getDevice().getName() == null ||
					!LAST_CONNECTED_DEVICE.equals("") && !LAST_CONNECTED_DEVICE.equals(result.getDevice().getName())) {
				Log.e(TAG, "***** Bluetooth Scan type=" + callbackType + " result=" + result + " ignored");
				return;
			}

			// A new device is appended. A repeated device during a CONTAINERVR rescan sets
			// matchedDevice, which ends the wait loop in reconnect.
			if (!matchedDevices.contains(result.getDevice())) {
				matchedDevices.add(result.getDevice());
				Log.e(TAG, "***** Bluetooth Scan type=" + callbackType + " result=" + result.getDevice().getName());
			}
			else if (Lepton.CONTAINERVR && Bluetooth.RESCAN_FOR_DEVICE != null) {
				int index = matchedDevices.indexOf(result.getDevice());
				Log.d(TAG, "onScanResult: Found matched device " + result.getDevice().getName() + " index=" + index);
				matchedDevice = result.getDevice();
				matchedDevices.setElementAt(matchedDevice, index);
				return;
			}
			
			// After the timeout, a remembered name connects to the first match, and reconnect
			// stops the scan. With no remembered name, it lists every match in the device menu.
			if (Lepton.getTime() - SCANNING_START_TIME > SCANNING_TIMEOUT && scanner != null) {
				if (matchedDevices.size() == 0) {
					if (!Lepton.CONTAINERVR) {
						LeptonVRDialog.dismissVRDialog();
						LeptonVRDialog.createVRDialog(0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
								"No VR servers are available over Bluetooth", "Arial", 32);
						// The write thread polls this time and shows the rescan menu 3 time units
						// later.
						SHOW_RESCAN_MENU_ON_TIME = Lepton.getTime() + 3;
					}
				} else {
					if (!LAST_CONNECTED_DEVICE.equals("")) {
						matchedDevice = matchedDevices.elementAt(0);
						LAST_CONNECTED_DEVICE = matchedDevice.getName();
						reconnect();
					}
					else if (!Lepton.CONTAINERVR){
						String []menuOptions = new String[matchedDevices.size()];
						for (int i = 0; i < matchedDevices.size(); i++) {
							menuOptions[i] = "Connect to " + matchedDevices.elementAt(i).getName();
						}
						LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0.0f, 0.0f, 0.0f, menuOptions, "Arial", 32);
						menu = MENU.DEVICE_MENU_MODE;
					}
				}
			}
		}

	}

	/**
	 * SCANNING_TIMEOUT uses Lepton.getTime units. SHOW_RESCAN_MENU_ON_TIME is MAX_VALUE when no
	 * rescan menu is pending.
	 */
	private static double SCANNING_START_TIME;
	public static double SCANNING_TIMEOUT = 2.0;
	private static double SHOW_RESCAN_MENU_ON_TIME = Double.MAX_VALUE;
	

	/**
	 * Setting scanner to null makes repeated calls do nothing, and the scan callback's timeout
	 * check then sees no active scan.
	 */
	public static void stopScan() {
		if (scanner != null) {
			scanner.stopScan(scanResults);
			scanner = null;
			Log.e(TAG, "Bluetooth scanning stopped");
		}
	}
	
	/**
	 * Drops the connection, the pending commands and the loaded model; disconnect also forgets the
	 * remembered device.
	 */
	public static void clearAll() {
		Bluetooth.disconnect();
		Bluetooth.writeQueue.clear();
		LeptonRenderer.unload3DModel();
	}
	
	/**
	 * Also resets failureCount, so the write thread's timeout count starts over.
	 */
	public static void clearWriteQueue() {
		Bluetooth.writeQueue.clear();
		failureCount = 0;
	}

	/**
	 * Marks the link as lost, clears everything and scans again. Because clearAll empties
	 * LAST_CONNECTED_DEVICE, the scan accepts any server and ends in the device menu.
	 */
	private static void search() {
		Bluetooth.BLUETOOTH_CONNECTION_LOST = true;
		if (ALLOW_WIFI) {
			LeptonVRDialog.dismissVRDialog();
		}
		Bluetooth.clearAll();
		startScan();
		LeptonVRImage.currentDialogTheta = 0;
	}

	public static boolean INTERPOLATE_FP = true;

	public static boolean QUATERNIONS = false;

	/**
	 * AUTO_RECONNECT defaults to false. BLUETOOTH_CONNECTION_LOST starts true and stays true until
	 * GATT connects.
	 */
	private static boolean AUTO_RECONNECT, BLUETOOTH_CONNECTION_LOST = true;

	public static void sendToServer(String command) {
		sendToServer(command, true, false);
	}

	/**
	 * Last text sent, shared by both send paths for logging.
	 */
	static String prevMsg = "";

	/**
	 * Converts the command to bytes in the platform charset. stamp records the send time, so a
	 * reply is expected within WRITE_TIMEOUT.
	 */
	public static synchronized void sendToServer(String command, boolean cancelWrites, boolean stamp) {
		if (command.equals(prevMsg)) {
			Log.w(TAG, "Bluetooth sendToServer: " + command);
		}
		prevMsg = command;
		byte[] bytes = (command).getBytes();
		sendToServer(bytes, cancelWrites);
		if (stamp)
			LAST_SENT_TIME = Lepton.getTime();
	}

	/**
	 * LAST_SENT_TIME is the time of the last stamped send, and any notification sets it back to 0.
	 * LAST_MESSAGE_TIME is the time of the last scene message, which the write thread uses to
	 * pause rendering while updates arrive.
	 */
	private static double LAST_SENT_TIME, LAST_MESSAGE_TIME;

	/**
	 * True from a successful write until onCharacteristicWrite. While it is true, packets with
	 * cancelWrites false are not queued.
	 */
	private static boolean LAST_SENT_MSG;

	
	/**
	 * Routes by the first byte: 0 to 2 is a binary pose that replaces lastClientModelView, and
	 * anything else is a queued command.
	 */
	public static synchronized void sendToServer(byte[] bytes, boolean cancelWrites) {
		double currentTime = Lepton.getTime();
		// Example: with WRITE_TIMEOUT 2.0, a stamped send at 10.0 and no notification since, a
		// send at 12.5 shows the dialog.
		if (LAST_SENT_TIME > 0 && AUTO_RECONNECT && (currentTime - LAST_SENT_TIME) > WRITE_TIMEOUT) {
			Log.e(TAG, "***** Timeout on response!");
			LeptonVRImage.currentDialogTheta = 0f;
			VR_SERVER_NOT_RESPONDING = true;
			if (LeptonVRDialog.dialog == null) {
				LeptonVRDialog.createVRDialog(1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f,
						"VR server does not respond. Please ensure it is running and in 3D View",
						"Arial", 32);
			}
		}
		// Binary model view packets (type <= 2) only keep the latest one
		if (bytes[0] <= 2) {
			lastClientModelView = bytes;
		}
		else {
			if (!LAST_SENT_MSG || cancelWrites) {
				writeQueue.add(bytes);
				Log.w(TAG, "Bluetooth put " + describe(bytes) +
						" into writeQueue" + " LAST_SENT_MSG=" + LAST_SENT_MSG + " length=" + writeQueue.size());
			}
		}
	}

	/**
	 * Logging text: the length for binary packets (first byte 0 to 2), the decoded text otherwise.
	 */
	private static String describe(byte[] bytes) {
		if (bytes[0] <= 2) {
			return bytes.length + " bytes";
		}
		else {
			return new String(bytes);
		}
	}

	/**
	 * Returns false when there is no GATT connection, so the write thread keeps the item and
	 * counts a failure. A true result from writeCharacteristic only means the write was started,
	 * so LAST_SENT_MSG stays set until the write callback.
	 */
	public static synchronized boolean sendBytesToServer(byte[] bytes) {
		if (bluetoothGatt == null) {
			return false;
		}
		writeCharacteristic.setValue(bytes);
		boolean status = bluetoothGatt.writeCharacteristic(writeCharacteristic);
		// Logs each distinct text command once, however often it is retried.
		if (bytes[0] > 2 && !prevMsg.equals(describe(bytes))) {
			Log.w(TAG, "Bluetooth sendToServer: " + describe(bytes) + " OK=" + status);
			prevMsg = describe(bytes);
		}
		if (status) {
			LAST_SENT_MSG = true;
		}
		return status;
	}

	public static boolean SHOW_INIT_MENU = false;

	/**
	 * Second word of the last text message; a "*" in a later message is replaced by this name.
	 */
	private static String shrinkObjectName = "";

	/**
	 * Allocated on the first pose and reused afterwards, which is why sendClientModelView queues a
	 * clone of its array.
	 */
	private static ByteBuffer packetBuffer = null;

	// Packet: type byte, big-endian 1-based object index, then little-endian floats after the 4-byte header
	private static void execBinaryEncoded(byte []buffer, int length) {
		// Bytes 1 and 2 form a big-endian 1-based index; for example 0x01 0x05 gives 261, which is
		// object 260 after the decrement. Only indexes from 1 to objectsVector.size() pass.
		int objectIndex = ((0xFF & buffer[1]) << 8) | (0xFF & buffer[2]);
		if (objectIndex < 1 || objectIndex >= Lepton.MODEL.objectsVector.size() + 1) {
			Log.e(TAG, "Still ERROR: objectsVector.size=" + Lepton.MODEL.objectsVector.size() + " objIndex=" + objectIndex);
			return;
		}
		objectIndex--;
		LeptonObject obj = Lepton.MODEL.objectsVector.get(objectIndex);
		// The float view starts at byte 0, so the first get skips the 4-byte header and later gets
		// read bytes 4-7, 8-11 and 12-15.
		ByteBuffer buf = ByteBuffer.wrap(buffer);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		FloatBuffer fb = buf.asFloatBuffer();
		fb.get();
		if (obj != null) {
			// Types 0 to 2 read three floats and type 3 reads one; type 4 passes the header check
			// but does nothing here.
			switch (buffer[0]) {
				case 0:
					float x = fb.get();
					float y = fb.get();
					float z = fb.get();
					Log.w(TAG, "Bluetooth got setPosition " + objectIndex + " " + x + " " + y + " " + z);
					LeptonObject.setPosition(obj.objID, x, y, z, objectIndex);
					break;
				case 1:
					x = fb.get();
					y = fb.get();
					z = fb.get();
					Log.w(TAG, "Bluetooth got setOrientation " + objectIndex + " " + x + " " + y + " " + z);
					LeptonObject.setOrientation(obj.objID, x, y, z, objectIndex);
					break;
			case 2:
				x = fb.get();
				y = fb.get();
				z = fb.get();
				Log.w(TAG, "Bluetooth got setScale " + objectIndex + " " + x + " " + y + " " + z);
				LeptonObject.setScale(obj.objID, x, y, z, objectIndex);
				break;
			case 3:
				x = fb.get();
				Log.w(TAG, "Bluetooth got setAlpha " +  objectIndex + " " + x);
				LeptonObject.setAlpha(obj.objID, x, objectIndex);
				break;
			}
		}
		else {
			Log.e(TAG, "Object with index " + objectIndex + " not found");
		}
	}

	/**
	 * Distinct object names touched during the current update, counted in the progress dialog.
	 * Cleared when the write thread opens a new loading dialog.
	 */
	private static HashSet<String>affectedObjects = new HashSet<String>();

	private static int createdObjects = 0;

	/**
	 * A null name stands for a created object (the caller has already increased createdObjects)
	 * and redraws the dialog each time. A name redraws only when it is first seen. With 3 names
	 * and 2 created objects, the dialog ends in " 5 objects".
	 */
	private static void countAffectedObjects(String name) {
		if (name == null || !affectedObjects.contains(name)) {
			if (name != null) {
				affectedObjects.add(name);
			}
			if (LeptonVRDialog.dialog != null) {
				Bitmap bitmap = LeptonVRDialog.createBitmap(0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
						LeptonVRDialog.message + " " +
								(affectedObjects.size() + createdObjects) + " objects", "Arial",
						LeptonVRDialog.fontSize);
				LeptonVRDialog.dialog.setVRImageBitmap(bitmap);
			}
		}
	}

	/**
	 * FIRST_UPDATE chooses "Loading" or "Updating" for the progress dialog, and it is cleared once
	 * the first update settles.
	 */
	private static boolean SUBSCRIBED, FIRST_UPDATE = true;

	/**
	 * Number of consecutive failed attempts to write the queue head.
	 */
	private static int failureCount = 0;

	/**
	 * Binary packets for objects not created yet, keyed "index type", so only the latest packet
	 * per object and type is kept until copyObject replays it.
	 */
	private static Hashtable<String, byte[]> postponedPackets = null;

	/**
	 * One loop step every 30 ms: manage the render pause and progress dialog, show any pending
	 * rescan menu, then write one queued command or the latest pose. That caps writes at about 33
	 * per second.
	 */
	static class WriteThread implements Runnable {

		private long PERIOD = 30;  // milliseconds

		@Override
		public void run() {
			Log.w(TAG, "Bluetooth write thread started");
			WRITE_THREAD_STARTED = true;
			while (true) {
				if (!Lepton.CONTAINERVR) {
					// While messages arrive less than 0.2 apart, rendering stays paused and a
					// progress dialog shows. Once 0.2 passes with no message, rendering resumes
					// and any Loading or Updating dialog is dismissed.
					if (LAST_MESSAGE_TIME > 0) {
						if (Lepton.getTime() - LAST_MESSAGE_TIME > 0.2) {
							LeptonRenderer.resume();
							LAST_MESSAGE_TIME = 0;
							if (LeptonVRDialog.getMessage().startsWith("Updating") ||
									LeptonVRDialog.getMessage().startsWith("Loading")){
								LeptonVRDialog.dismissVRDialog();
							}
							FIRST_UPDATE = false;
						}
						else {
							LeptonRenderer.pause(1E07);
							if (LeptonRenderer.VERSION_MISMATCH_ERROR) {
								LeptonVRDialog.createVRDialog(0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
										Lepton.LEPTONVR ? "App version mismatch. Please load the same app from Projects on both LeptonVR and LeptonQA" : "App version mismatch. Please connect both devices to WiFi and restart",
										"Arial", 32);
							} else {
								String msg = FIRST_UPDATE ? "Loading 3D scene ..." : "Updating 3D scene ...";
								if (LeptonVRDialog.dialog == null) {
									LeptonVRDialog.createVRDialog(0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, msg, "Arial", 32);
									affectedObjects.clear();
									createdObjects = 0;
								}
							}
						}
					}

					if (Lepton.getTime() > SHOW_RESCAN_MENU_ON_TIME) {
						rescanMenu();
						SHOW_RESCAN_MENU_ON_TIME = Double.MAX_VALUE;
					}
				}
				// The head is removed only on success, so a failed write is retried on the next
				// step with the order kept.
				if (writeQueue.size() > 0) {
					byte []bytes = writeQueue.firstElement();
					if (Bluetooth.sendBytesToServer(bytes)) {
						writeQueue.removeElementAt(0);
						failureCount = 0;
					}
					else {
						failureCount++;
						// With WRITE_TIMEOUT 2.0 and PERIOD 30 the limit is about 66.7, so the
						// 67th consecutive failure (about 2 s) shows "connection lost". Past 133.3
						// failures, which is the 134th, a loaded model triggers a new search.
						if (!Lepton.CONTAINERVR && AUTO_RECONNECT && failureCount > WRITE_TIMEOUT * 1000 / PERIOD) {
							if (LeptonVRDialog.dialog == null) {
								Log.e(TAG, "***** Timeout on send!");
								LeptonVRDialog.createVRDialog(0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
										"Bluetooth connection lost", "Arial", 32);
							}
							if (LeptonVRDialog.dialog != null) {
								if (Lepton.MODEL != null && failureCount > 2 * WRITE_TIMEOUT * 1000 / PERIOD) {
									Bluetooth.search();
								}
							}
						}
						else if (failureCount % 10 == 1) {
							Log.e(TAG, "***** failure count=" + failureCount);
						}
					}
				}
				else if (lastClientModelView != null) {
					sendBytesToServer(lastClientModelView);
					lastClientModelView = null;
				}
				try {
					Thread.sleep(PERIOD);
				} catch (Exception e) {}
			}
		}

	}

	private static boolean WRITE_THREAD_STARTED = false;

	private static double WRITE_TIMEOUT = 2.0;

	public static WebSocket CONNECTION_REQUEST_FROM = null;

	/**
	 * Handles GATT events and joins notifications into one message in a 1 MB buffer. offset counts
	 * the bytes collected so far for the current message.
	 */
	static class Callback extends BluetoothGattCallback {

		private int offset = 0;
		private byte []buffer = new byte[1024*1024];
		private ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 3, 64000 - 3);

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.w(TAG, "Bluetooth GATT connection changed status="+ status + " newState=" + newState);

			Log.w(TAG, "Bluetooth GATT connection changed status="+ (status == BluetoothGatt.GATT_SUCCESS) + " newState=" + (newState == BluetoothProfile.STATE_CONNECTED));
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Service discovery is posted to the UI thread and starts after a 100 ms sleep
				// there.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					BLUETOOTH_CONNECTION_LOST = false;
					
					final long delay = 100;
					Lepton.activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e) {
							}
							Log.w(TAG, "Bluetooth try to discover services after " + delay + " ms timeout ");
							bluetoothGatt.discoverServices();
						}
					});
				}
				else {
					BLUETOOTH_CONNECTION_LOST = true;
					gatt.close();
				}
			}
			else {	// FAILURE
				LAST_CONNECTED_DEVICE = "";
				BLUETOOTH_CONNECTION_LOST = true;
				gatt.close();
				Log.e(TAG, "Bluetooth Try to re-connect");
				reconnect();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.w(TAG, "Bluetooth onServicesDiscovered status=" + status);

			// Looks up the service by the current UUID. In CONTAINERVR mode it then tries the
			// fixed-name UUIDs, which also replaces the stored write and notify UUIDs. If neither
			// service is found, nothing is subscribed.
			BluetoothGattService service = gatt.getService(UUID.fromString(Lepton.UUID));
			Log.w(TAG, "Bluetooth onServicesDiscovered " + Lepton.UUID + " service=" + service);
			if (service == null && Lepton.CONTAINERVR) {
				setUUIDs("1234567890123456");
				service = gatt.getService(UUID.fromString(Lepton.UUID));
				Log.w(TAG, "Bluetooth onServicesDiscovered " + Lepton.UUID + " service=" + service);
			}
			if (service == null) {
				return;
			}
			Log.w(TAG, "Bluetooth onServicesDiscovered service.getUuid()=" + service.getUuid());
			List<BluetoothGattCharacteristic> list = service.getCharacteristics();
			Log.w(TAG, "Bluetooth list.size()=" + list.size());
			int k = 0;
			// First characteristic is used for writing, the rest for notifications
			for (BluetoothGattCharacteristic characteristic : list) {
				Log.w(TAG, "Bluetooth                   chara='" + characteristic.getUuid() + "'");
				if (k==0) {
					writeCharacteristic = characteristic;
					Log.w(TAG, "Bluetooth writeCharacteristic UUID=" + writeCharacteristic.getUuid());
					k++;
					continue;
				}
				else {
					notifyCharacteristic = characteristic;
					BluetoothGattDescriptor descriptor =
							notifyCharacteristic.getDescriptor(UUID.fromString(CCC_DESCRIPTOR_UUID));
					if (descriptor == null) {
						Log.e(TAG, "No CCC descriptor");
					}
					else {
						Log.w(TAG, "CCC descriptor exists " + descriptor.toString());
					}
					Log.w(TAG, "Bluetooth notifyCharacteristic UUID=" + notifyCharacteristic.getUuid());
					int properties = notifyCharacteristic.getProperties();
					int permissions = notifyCharacteristic.getPermissions();
					Log.w(TAG, "Bluetooth notifications properties=" + properties + " permissions=" + permissions);
					// setCharacteristicNotification only turns on local delivery; the descriptor
					// write below asks the server to actually send notifications.
					gatt.setCharacteristicNotification(notifyCharacteristic, true);
					Log.w(TAG, "Bluetooth notifications are set");
					SUBSCRIBED = true;
					BLUETOOTH_CONNECTION_LOST = false;
					if (descriptor == null) {
						continue;
					}
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (!bluetoothGatt.writeDescriptor(descriptor)) {
						Log.e(TAG, String.format("ERROR: writeDescriptor failed"));
					}
					else {
						Log.w(TAG, String.format("writeDescriptor succeeded"));
					}
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Clears the pending-write flag, so packets sent with cancelWrites false are queued
			// again.
			LAST_SENT_MSG = false;
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.w(TAG, "Bluetooth onCharacteristicRead status="+ status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "Bluetooth onCharacteristicRead SUCCESS");
			}
			else {
				Log.w(TAG, "Bluetooth onCharacteristicRead NO SUCCESS");
			}
			byte []value = characteristic.getValue();
			Log.w(TAG, "Bluetooth onCharacteristicRead value.length="+ value.length);

			String valueStr = new String(value);
			Log.w(TAG, "Bluetooth Received: " + valueStr);
		}

		/**
		 * Any notification counts as a reply: it clears the send stamp and dismisses the
		 * not-responding dialog.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			LAST_SENT_TIME = 0;
			if (VR_SERVER_NOT_RESPONDING) {
				LeptonVRDialog.dismissVRDialog();
				VR_SERVER_NOT_RESPONDING = false;
			}
			packetsCount++;
			int length = characteristic.getValue().length;
			String str = new String(characteristic.getValue());
			Log.w(TAG, "Bluetooth ***************************************** onCharacteristicChanged " + str +
					" " + length + "bytes offset=" + offset);

			// A chunk that would overflow the buffer discards the whole partial message.
			if (length > buffer.length - offset) {
				Log.e(TAG, "Bluetooth message exceeds " + buffer.length + " bytes, dropped");
				offset = 0;
				return;
			}
			if (length > 0) {
				System.arraycopy(characteristic.getValue(), 0, buffer, offset, length);
				offset += length;
			}

			// A packet shorter than 20 bytes ends the message
			if (length < 20) {
				// A first byte of 4 or less marks a binary object update; 16 bytes (4 header and 3
				// floats) fit in one notification under 20 bytes. Only the last notification's
				// length is copied or passed on.
				if (buffer[0] <= 4) {
					LAST_MESSAGE_TIME = Lepton.getTime();
					int objectIndex = ((0xFF & buffer[1]) << 8) | (0xFF & buffer[2]);
					// An index past the known objects is stored under a key such as "261 0" (a
					// position update for object 261). A later packet with the same key replaces
					// it.
					if (objectIndex >= Lepton.MODEL.objectsVector.size() + 1) {
						// Object not created yet; keep the packet until the object is copied
						Log.e(TAG, "ERROR: objectsVector.size=" + Lepton.MODEL.objectsVector.size() + " objIndex=" + objectIndex);
						byte []bytes = new byte[length];
						System.arraycopy(buffer, 0, bytes, 0, length);
						String key = objectIndex + " " + buffer[0];
						if (postponedPackets == null) {
							postponedPackets = new Hashtable<String, byte []>(128);
						}
						postponedPackets.put(key, bytes);
						Log.w(TAG, "****************************************");
						Log.w(TAG, "******* Packet " + key + " postponed *******");
						Log.w(TAG, "****************************************");
						offset = 0;
						return;
					}
					execBinaryEncoded(buffer, length);
					offset = 0;
				} else {
					Log.w(TAG, "Header: " + buffer[0] + " " + buffer[1] + " " + buffer[2]);
					// GZIP magic bytes
					if (buffer[0] == 31 && buffer[1] == -117 && buffer[2] == 8) {
						Log.w(TAG, "GZIPped data received. UNZIP ");
						// Inflates the collected bytes into a temporary array and copies them
						// back. The limit is the 1 MB buffer size, smaller than the 4 MB array, so
						// the copy fits; on any error the message is dropped.
						try (GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(buffer, 0, offset))) {
							byte []unzipped = new byte[4*1000*1000];
							int limit = Math.min(unzipped.length, buffer.length);
							int b = 0;
							int k = 0;
							while (b != -1) {
								b = gzipInputStream.read();
								if (b != -1) {
									if (k >= limit) {
										throw new IOException("Unzipped data exceeds " + limit + " bytes");
									}
									unzipped[k++] = (byte) b;
								}
							}
							offset = k;
							System.arraycopy(unzipped, 0, buffer, 0, k);
							Log.w(TAG, "Unzipped " + offset + " bytes");
						} catch (Exception e) {
							Log.e(TAG, e.getMessage());
							offset = 0;
							return;
						}
					}
					str = new String(buffer, 0, offset);
					// Number of 20-byte notifications, rounded up: 45 bytes gives 3. Used only for
					// logging.
					int packetCount = offset / 20;
					if (offset % 20 != 0) {
						packetCount += 1;
					}
					// This is the first notification since packetsCount was reset to 0.
					if (packetsCount==1) {
						Log.w(TAG, "Bluetooth ********* Transmission started");
						startTime = Lepton.getTime();
					}
					Log.w(TAG, "Bluetooth got: " + str  + " " + packetCount + " packets total=" + packetsCount);

					// "*" as the second word stands for the previous object name
					int index = str.indexOf(" ");
					if (index!=-1) {
						int index1 = str.substring(index + 1).indexOf(" ");
						if (index1 != -1) {
							String command = str.substring(index + 1).substring(0, index1);
							if (command.equals("*")) {
								str = str.substring(0, index + 1) + shrinkObjectName + str.substring(index + 2);
							}
							else {
								shrinkObjectName = command;
							}
						}
					}
					// The two-character abbreviations are expanded after the name substitution,
					// which works on the short form.
					if (str.startsWith("#A")) {
						str = "setAlpha" + str.substring(2);
					}
					else if (str.startsWith("#P")) {
						str = "setPosition" + str.substring(2);
					}
					else if (str.startsWith("#O")) {
						str = "setOrientation" + str.substring(2);
					}
					else if (str.startsWith("#S")) {
						str = "setScale" + str.substring(2);
					}
					else if (str.startsWith("#C")) {
						str = "copyObject" + str.substring(2);
					}
					else if (str.startsWith("#R")) {
						str = "setproperty" + str.substring(2);
					}
					else if (str.startsWith("setVRCameraPosition")) {
						Log.w(TAG, "Bluetooth ********* Transmission ended. " + packetsCount + " packets. Time=" + (Lepton.getTime() - startTime));
					}
					// Reset before dispatch so the buffer is empty for the next message.
					offset = 0;

					// In CONTAINERVR mode nothing is run locally. "login" gets the protocol reply
					// and answers any pending WebSocket request with "true", "reload" asks for the
					// lab, and other text is forwarded to the current WebSocket client.
					if (Lepton.CONTAINERVR) {
						if (str.equals("login")) {
							Bluetooth.sendToServer("Use JSON-based protocol", true, true);
							if (CONNECTION_REQUEST_FROM != null) {
								CONNECTION_REQUEST_FROM.send("true");
								CONNECTION_REQUEST_FROM = null;
							}
						}
						else if (str.equals("reload")) {
							Bluetooth.sendToServer("lepton.requestLab", true, true);
						}
						else if (Lepton.currentWebSocket != null){
							Log.w(TAG, "Send to WebXR client:" + str);
							Lepton.currentWebSocket.send(str);
						}
						return;
					}

					// Requests the model only when none is loaded, and resets packetsCount so the
					// transfer timing starts with the next notification.
					if (str.equals("login")) {
						if (Lepton.MODEL == null) {
							Bluetooth.sendToServer("lepton.requestModel MD5 shrink", true, true);
							packetsCount = 0;
						}
					} else {
						// Camera messages don't extend the render pause.
						if (!str.startsWith("setVRCamera")) {
							LAST_MESSAGE_TIME = Lepton.getTime();
						}
						UI.thisJSInterface.exec(str, false);
						if (str.startsWith("boxObject") || str.startsWith("hotspot")) {
							createdObjects++;
							countAffectedObjects(null);
						} else if (str.startsWith("copyObject")) {
							createdObjects++;
							countAffectedObjects(null);
							// Replays any postponed packets of types 0 to 3 keyed by
							// MODEL.objectCount, then removes them.
							if (postponedPackets != null) {
								for (int i = 0; i <= 3; i++) {
									String key = Lepton.MODEL.objectCount + " " + i;
									byte[] bytes = postponedPackets.get(key);
									if (bytes != null) {
										execBinaryEncoded(bytes, bytes.length);
										postponedPackets.remove(key);
										Log.w(TAG, "****************************************");
										Log.w(TAG, "******* Packet " + key + " executed  *******");
										Log.w(TAG, "****************************************");
									}
								}
							}
						} else {
							countAffectedObjects(shrinkObjectName);
						}
					}
				}
			}
		}
	}

	/**
	 * Set when a stamped request times out; the next notification clears it and dismisses the
	 * dialog.
	 */
	private static boolean VR_SERVER_NOT_RESPONDING = false;
	
	/**
	 * Needs a non-null matchedDevice. It closes any existing GATT, and in CONTAINERVR mode rescans
	 * to get a fresh device object, keeping the old one if none is found in time. It then connects
	 * over LE without auto-connect, asks for high priority and a 64-byte MTU, and stops the scan.
	 */
	public static void reconnect() {
		if (bluetoothCallback == null) {
			bluetoothCallback = new Callback();
		}
		if (bluetoothGatt != null) {
			Log.e(TAG, "***** BluetoothGatt disconnected!");
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
		}
		if (Lepton.CONTAINERVR && matchedDevice != null) {
			// Rescan for the same device and wait, up to SCANNING_TIMEOUT, until the scan callback finds it again
			RESCAN_FOR_DEVICE = matchedDevice.getName();
			BluetoothDevice device = matchedDevice;
			matchedDevice = null;
			startScan();
			// Sleeps in 100 ms steps on the calling thread; onScanResult sets matchedDevice from
			// the scan callback.
			while (matchedDevice == null && Lepton.getTime() - SCANNING_START_TIME < SCANNING_TIMEOUT) {
				try {
					Thread.sleep(100);
					Log.w(TAG, "Waiting for scan result");
				} catch (Exception e) {
					System.err.println("Exception: " + e);
				}
			}
			if (matchedDevice == null) {
				matchedDevice = device;
			}
			Log.w(TAG, "Matched device found, reconnect!");
		}
		bluetoothGatt = matchedDevice.connectGatt(Lepton.activity, false, bluetoothCallback, BluetoothDevice.TRANSPORT_LE);
		bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		// An ATT MTU of 64 allows up to 61 bytes of payload per write, if the peripheral accepts
		// it.
		bluetoothGatt.requestMtu(64);
		stopScan();
		if (!Lepton.CONTAINERVR) {
			LeptonVRDialog.dismissVRDialog();
		}
		// Cleared so the next startScan clears the device list again.
		RESCAN_FOR_DEVICE = null;
	}

	/**
	 * Forgets the remembered server even when no connection exists, so the next scan accepts any
	 * server.
	 */
	public static void disconnect() {
		Log.e(TAG, "***** Bluetooth.disconnect() called");
		LAST_CONNECTED_DEVICE = "";
		if (bluetoothGatt == null) {
			return;
		}
		Log.e(TAG, "***** Bluetooth disconnected!");
		bluetoothGatt.disconnect();
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	/**
	 * Starts service discovery again on the current connection, which must exist.
	 */
	public static void test() {
		Log.w(TAG, "Bluetooth try to discover services");
		bluetoothGatt.discoverServices();
	}

	/**
	 * Takes a 16-element matrix with the translation in elements 12 to 14, written as big-endian
	 * floats. The quaternion form is type 2 with w = sqrt(1 + m0 + m5 + m10) / 2; the identity
	 * gives w = 1 and x = y = z = 0. The interpolated form is type 1 with elements 0, 4, 8, 12
	 * first, then the next two rows.
	 */
	public static void sendClientModelView(float []matrix) {
		if (QUATERNIONS) {
			if (packetBuffer == null) {
				packetBuffer = ByteBuffer.allocate(1 + 7*4);
			}
			packetBuffer.clear();
			packetBuffer.put((byte) 2);
			// Rotation as quaternion (w, x, y, z) followed by translation
			float trace = (float) Math.sqrt(matrix[0] + 1 + matrix[5] + matrix[10]);
			float w = trace/2;
			trace = 4*w;
			float x = (matrix[6] - matrix[9])/trace;
			float y = (matrix[8] - matrix[2])/trace;
			float z = (matrix[1] - matrix[4]) / trace;
			packetBuffer.putFloat(w);
			packetBuffer.putFloat(x);
			packetBuffer.putFloat(y);
			packetBuffer.putFloat(z);
			packetBuffer.putFloat(matrix[12]);
			packetBuffer.putFloat(matrix[13]);
			packetBuffer.putFloat(matrix[14]);
		}
		else if (INTERPOLATE_FP) {
			if (packetBuffer == null) {
				packetBuffer = ByteBuffer.allocate(1 + 12*4 + 1);
			}
			packetBuffer.clear();
			packetBuffer.put((byte) 1);
			packetBuffer.putFloat(matrix[0]);
			packetBuffer.putFloat(matrix[4]);
			packetBuffer.putFloat(matrix[8]);
			packetBuffer.putFloat(matrix[12]);
			packetBuffer.putFloat(matrix[1]);
			packetBuffer.putFloat(matrix[5]);
			packetBuffer.putFloat(matrix[9]);
			packetBuffer.putFloat(matrix[13]);
			packetBuffer.putFloat(matrix[2]);
			packetBuffer.putFloat(matrix[6]);
			packetBuffer.putFloat(matrix[10]);
			packetBuffer.putFloat(matrix[14]);
		}
		// Cloned because packetBuffer is overwritten on the next call while the queued reference
		// waits for the write thread.
		sendToServer(packetBuffer.array().clone(), false);
	}
}
