// Stand-in for the content server: a plain static file server on 127.0.0.1 over one folder (JDK httpserver).
// GET (and HEAD) of a file under the folder answers its bytes with Last-Modified from the file's time;
// anything else is a 404 with an empty body.
package com.brivorio.android.lepton.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ContentServer {
	private final HttpServer server;
	private final File root;

	public ContentServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
			File file = new File(root, path).getCanonicalFile();
			String method = exchange.getRequestMethod();
			boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
			if (!inside || !file.isFile() || !(method.equals("GET") || method.equals("HEAD"))) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : data.length);
			if (method.equals("GET")) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			}
		} finally {
			exchange.close();
		}
	}
}
