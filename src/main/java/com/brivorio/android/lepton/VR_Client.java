package com.brivorio.android.lepton;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The VR client over WiFi, the counterpart of Bluetooth: a WebSocket to the VR server, whose text
 * lines are commands for UI.thisJSInterface.exec.
 */
public class VR_Client {
	private static String TAG = "Lepton";

	/** The VR server's WebSocket address (ws://host:port), a setting. */
	public static String VR_SERVER_URI = null;

	public static boolean VR_MENU_MODE;

	private static WebSocketClient socket;

	// the scene has been asked for and the next request waits until a model load resets it
	private static boolean waiting;

	/**
	 * Constructing connects, but the state is static, so all instances share one socket.
	 */
	public VR_Client() {
		connect();
	}

	/** Opens the connection unless one is open or opening. */
	public static synchronized void connect() {
		// A socket that is not closed, whether connected or still connecting, is kept, so repeated
		// calls open only one connection.
		if (socket != null && !socket.isClosed()) return;
		if (VR_SERVER_URI == null) {
			Log.e(TAG, "VR_Client: no VR server address set");
			return;
		}
		Log.w(TAG, "VR_Client connecting to " + VR_SERVER_URI);
		// A new client each time, since a Java-WebSocket client that has closed cannot connect
		// again.
		socket = new WebSocketClient(URI.create(VR_SERVER_URI)) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				Log.w(TAG, "VR_Client connected to " + VR_SERVER_URI);
			}

			@Override
			public void onMessage(String message) {
				// One message may carry several commands, one per line; empty lines, such as the
				// one after a trailing newline, are skipped.
				for (String line : message.split("\n")) {
					if (line.length() > 0) UI.thisJSInterface.exec(line, false);
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				Log.w(TAG, "VR_Client connection closed " + code + " " + reason);
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG, "VR_Client " + e);
			}
		};
		socket.connect();
	}

	/**
	 * A line sent while not connected is logged and dropped; it is neither queued nor retried.
	 */
	private static void send(String line) {
		try {
			socket.send(line);
		} catch (WebsocketNotConnectedException e) {
			Log.e(TAG, "VR_Client not connected, dropped: " + line);
		}
	}

	/** Asks the server for the scene, with the lines Bluetooth.requestSceneState sends. */
	public static synchronized void requestSceneState() {
		// While waiting, the call does nothing, so the three lines go out once until resetWating
		// clears the flag.
		if (socket == null || waiting) return;
		send("lepton.fireEvent('vrDisplayOn(true,OculusQuest)')");
		send("lepton.requestSceneState");
		send("lepton.fireEvent('vrStable')");
		// This is set even if the sends were dropped, so no new request goes out before
		// resetWating.
		waiting = true;
	}

	public static synchronized void resetWating() {
		waiting = false;
	}
}
