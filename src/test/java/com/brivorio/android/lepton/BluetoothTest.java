/*
 * Robolectric tests that drive the Bluetooth link to a VR server through the page bridge, plus the
 * WiFi alternative through VR_Client. setUp opens the Lepton activity from a leptonqa link and
 * installs a fresh model holding a single object, box, so that each test starts from position (0,
 * 0, 0). Two helpers shape what a server sends: positionPacket builds the binary form of a
 * position, and receive splits any message into notifications of at most 20 bytes and feeds them
 * to a Bluetooth.Callback. The tests cover scanning, connecting, applying text and binary
 * commands, and sending the camera. They also cover asking to switch Bluetooth on, discovery
 * against incomplete servers, multi-packet messages, and packets that arrive before their object
 * exists.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.net.Uri;

import com.brivorio.android.lepton.stubs.VRServer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private LeptonObject box;

	@Before
	public void setUp() {
		Robolectric.buildActivity(Lepton.class, new Intent(Intent.ACTION_VIEW, Uri.parse("leptonqa://localhost:8765/content"))).setup();
		Lepton.MODEL = new LeptonModel();
		box = add("box");
	}

	/**
	 * Keeps objects, objectsVector and objectCount in step, because binary packets address objects
	 * by 1-based index into the vector while text lines use the map.
	 */
	private static LeptonObject add(String id) {
		LeptonObject o = new LeptonObject(id);
		Lepton.MODEL.objects.put(id, o);
		Lepton.MODEL.objectsVector.add(o);
		Lepton.MODEL.objectCount = Lepton.MODEL.objectsVector.size();
		return o;
	}

	// a position packet: type 0, the 1-based object index, then x y z as little-endian floats
	private static byte[] positionPacket(int index, float x, float y, float z) {
		// The 16 bytes are one type byte, a two-byte index, a zero byte, then three 4-byte floats.
		ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// The index goes high byte first through explicit shifts, whatever the buffer order, while
		// the floats follow the buffer's little-endian order. For example, index 1 gives the
		// header bytes 0, 0, 1, 0.
		b.put((byte) 0).put((byte) (index >> 8)).put((byte) index).put((byte) 0).putFloat(x).putFloat(y).putFloat(z);
		return b.array();
	}

	// the server's notifications, at most 20 bytes each
	private static void receive(Bluetooth.Callback callback, BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] message) {
		// A 16-byte packet or the 12-byte line "#P box 1 2 3" goes out as one notification. A
		// message whose length is a multiple of 20 ends on a full packet, which by
		// packetsMakeOneMessageUntilAShortOne would not complete it.
		for (int i = 0; i < message.length; i += 20) {
			c.setValue(Arrays.copyOfRange(message, i, Math.min(i + 20, message.length)));
			callback.onCharacteristicChanged(gatt, c);
		}
	}

	@Test
	public void scansConnectsAppliesTheServersCommandsAndSendsTheCamera() throws Exception {
		// Both this and setUUIDs("VRserver") select the same server profile, so the scan filter
		// and the advertised service use the same UUID.
		Lepton.CDN_FOR_VRSERVER = "VRserver";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("VR server");
		Bluetooth.setUUIDs("VRserver");
		UUID uuid = UUID.fromString(Lepton.UUID);
		// One advertising structure: the length byte 17 counts the type byte plus the 16 UUID
		// bytes, and type 7 is the one ScanRecord reads as a 128-bit service UUID list. The low 64
		// bits go first because the record is little-endian.
		ByteBuffer ad = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		ad.put((byte) 17).put((byte) 7).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -50, 0));

		// init starts the scan that finds the advertised device, and getMatchedDevices reports the
		// found names as a JavaScript array literal.
		UI.thisJSInterface.exec("init", false);
		assertEquals("['VR server']", UI.thisJSInterface.getMatchedDevices());

		// Menu item 0 is the Bluetooth device just matched, and picking it opens the GATT
		// connection fetched on the next line. Item 1 is the WiFi choice used in the last test.
		UI.thisJSInterface.exec("handleMenuItem 0", false);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// The app's service carries a write-without-response characteristic for the camera and a
		// notify characteristic with the descriptor that enabling notifications writes to.
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadowOf(gatt).addDiscoverableService(service);
		// Reporting the connection lets the callback discover the service added just above, so the
		// service must be in place before this call.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

		Bluetooth.Callback callback = (Bluetooth.Callback) shadowOf(gatt).getGattCallback();
		// A text line addresses the object by id. The binary packet that follows addresses it by
		// index 1, which is box as the only entry in objectsVector.
		receive(callback, gatt, notify, "#P box 1 2 3".getBytes());
		assertArrayEquals(new float[] {1, 2, 3}, box.position, 0);
		receive(callback, gatt, notify, positionPacket(1, 4, 5, 6));
		assertArrayEquals(new float[] {4, 5, 6}, box.position, 0);

		// A pure translation by (7, 8, 9), so the value 7 is easy to find among the sent floats.
		float[] camera = new float[16];
		MatrUtil.loadTranslate(camera, 7, 8, 9);
		// The write happens on another thread, so the loop polls up to 100 × 10 ms until at least
		// 50 bytes have been written.
		Bluetooth.sendClientModelView(camera);
		for (int i = 0; i < 100 && shadowOf(gatt).getLatestWrittenBytes().length < 50; i++) {
			Thread.sleep(10);
		}
		// wrap reads big-endian, unlike the little-endian packets received. Offset 13 skips the
		// type byte and three floats.
		ByteBuffer sent = ByteBuffer.wrap(shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(1, sent.get());
		sent.position(1 + 3*4);
		assertEquals(7, sent.getFloat(), 0);
		Bluetooth.disconnect();
		Thread.sleep(300);  // the write thread settles once the server is quiet
	}

	@Test
	public void initWhileBluetoothIsOffAsksToSwitchItOn() throws Exception {
		// as before the app's first init: no adapter yet, no message from a server
		Field adapterField = Bluetooth.class.getDeclaredField("bluetoothAdapter");
		// Both fields are private statics, so they are reset through reflection to make init
		// behave as on a first run.
		Field lastMessage = Bluetooth.class.getDeclaredField("LAST_MESSAGE_TIME");
		adapterField.setAccessible(true);
		lastMessage.setAccessible(true);
		adapterField.set(null, null);
		lastMessage.set(null, 0.0);
		Lepton.CDN_FOR_VRSERVER = "VRserver";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off and BLE scanning not always available, the test expects init to
		// return true and to launch the system's enable request for a result.
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		assertTrue(Bluetooth.init());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(Lepton.activity).getNextStartedActivityForResult().intent.getAction());
	}

	// a server without the app's service, and one whose notify characteristic has no CCC descriptor
	@Test
	public void discoveryGoesOnWithoutTheServiceOrTheNotifyDescriptor() {
		// Each service gets a new GATT object with its own callback. The first server has no app
		// service at all, and the second has one whose notify characteristic has no descriptor.
		// The test fails if handling either discovery throws.
		Bluetooth.setUUIDs("VRserver");
		BluetoothGattService app = new BluetoothGattService(UUID.fromString(Lepton.UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		app.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		app.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
		BluetoothGattService other = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattService service : new BluetoothGattService[] {other, app}) {
			BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
			shadowOf(gatt).setGattCallback(new Bluetooth.Callback());
			shadowOf(gatt).addDiscoverableService(service);
			assertTrue(gatt.discoverServices());
		}
	}

	@Test
	public void packetsMakeOneMessageUntilAShortOne() {
		// A null GATT is enough here, because only the characteristic's value is read for incoming
		// data.
		Bluetooth.Callback callback = new Bluetooth.Callback();
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
		// This line is 27 bytes long, so it arrives as a full 20-byte packet followed by a 7-byte
		// one. Only the short packet completes the message.
		byte[] line = "setPosition box 1.5 2.5 3.5".getBytes();
		c.setValue(Arrays.copyOf(line, 20));
		callback.onCharacteristicChanged(null, c);
		assertArrayEquals(new float[] {0, 0, 0}, box.position, 0);
		c.setValue(Arrays.copyOfRange(line, 20, line.length));
		callback.onCharacteristicChanged(null, c);
		assertArrayEquals(new float[] {1.5f, 2.5f, 3.5f}, box.position, 0);
	}

	@Test
	public void packetOfAnObjectNotYetCreatedWaitsForItsCopy() {
		Bluetooth.Callback callback = new Bluetooth.Callback();
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
		// Index 2 names no object yet, since the model only holds box, so the packet has to be
		// kept rather than applied or dropped.
		receive(callback, null, c, positionPacket(2, 4, 5, 6));
		LeptonObject copy = add("box2");  // as the copy made by the server's copyObject line
		assertArrayEquals(new float[] {0, 0, 0}, copy.position, 0);
		// The test expects the "#C box box2" line to apply the held packet to box2, moving it to
		// (4, 5, 6).
		receive(callback, null, c, "#C box box2".getBytes());
		assertArrayEquals(new float[] {4, 5, 6}, copy.position, 0);
	}

	@Test
	public void wifiChoiceConnectsToTheVRServerWhoseLinesReachTheModel() throws Exception {
		// The server sends its single line once a client connects. VR_Client splits incoming text
		// on newlines and runs each non-empty line through exec.
		VRServer server = new VRServer("setPosition box 7 8 9");
		try {
			VR_Client.VR_SERVER_URI = server.getURI();
			Bluetooth.connectionMenu();
			UI.thisJSInterface.exec("handleMenuItem 1", false);
			// Connecting and delivery are asynchronous, so the loop polls up to 500 × 10 ms. stop
			// in the finally block frees the port even when the assertion fails.
			for (int i = 0; i < 500 && box.position[0] != 7; i++) {
				Thread.sleep(10);
			}
			assertArrayEquals(new float[] {7, 8, 9}, box.position, 0);
		} finally {
			server.stop();
		}
	}
}
