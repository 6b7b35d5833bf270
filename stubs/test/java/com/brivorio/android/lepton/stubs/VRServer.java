// Stand-in for the VR server (the app on the other device that streams its scene to VR clients over
// WiFi): a plain WebSocket server on 127.0.0.1 (org.java_websocket) that accepts a connection, sends it
// the lines it was given and keeps the lines the client sends.
package com.brivorio.android.lepton.stubs;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class VRServer extends WebSocketServer {
	public final List<String> received = new CopyOnWriteArrayList<String>();
	private final String[] lines;
	private final CountDownLatch started = new CountDownLatch(1);

	/** Starts listening on a free port of 127.0.0.1. */
	public VRServer(String... lines) throws InterruptedException {
		super(new InetSocketAddress("127.0.0.1", 0));
		this.lines = lines;
		setReuseAddr(true);
		start();
		started.await();
	}

	public String getURI() {
		return "ws://127.0.0.1:" + getPort();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		for (String line : lines) {
			conn.send(line);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		received.add(message);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		e.printStackTrace();
	}

	@Override
	public void onStart() {
		started.countDown();
	}
}
