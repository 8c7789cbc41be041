package com.jaltator.viewer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the relay server relay.example:39443, which can't be had here: an HTTPS server on
 * 127.0.0.1:39443 that answers the app's two status requests from remotes.tsv (RemoteComputer).
 * Its certificate for relay.example is made by keytool at build time (pom.xml, system property
 * relay.keystore); the JVM's hosts file and trust store point the app's own URL at it.
 */
public final class RelayServer {
	private static final String DEVICE_PATH = "/api/v1/devices/by-numeric-id/";
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) return;
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("relay.keystore"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 39443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", RelayServer::answer);
		server.start();
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		server = null;
	}

	/**
	 * /health answers 200; a device answers its online flag, or 404 when it isn't listed.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		String body = null;
		if (path.equals("/health")) {
			body = "{\"status\": \"ok\"}";
		} else if (path.startsWith(DEVICE_PATH)) {
			final RemoteComputer computer = RemoteComputer.find(path.substring(DEVICE_PATH.length()));
			if (computer != null) {
				body = "{\"numericId\": \"" + computer.id + "\", \"online\": " + computer.online + "}";
			}
		}
		final byte[] bytes = (body == null ? "{\"error\": \"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
