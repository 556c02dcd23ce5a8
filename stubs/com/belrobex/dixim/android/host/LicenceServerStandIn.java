package com.belrobex.dixim.android.host;

import com.belrobex.dixim.android.activation.helper.ActivationHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence (activation) server on 127.0.0.1. It ALWAYS refuses: every request is
 * answered 403 with the code 139266 (activation count used up), and no key is ever handed out.
 * start() points the app's ActivationHelper at it through the system property the helper reads.
 */
public class LicenceServerStandIn {
	public static final int REFUSAL = 139266;

	private HttpServer http;
	private volatile int requests;

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			requests++;
			byte[] body = (REFUSAL + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		System.setProperty(ActivationHelper.SERVER_URL_PROPERTY,
				"http://127.0.0.1:" + http.getAddress().getPort() + "/activation/");
	}

	/** How many activation requests reached the server. */
	public int requests() {
		return requests;
	}

	public void stop() {
		System.clearProperty(ActivationHelper.SERVER_URL_PROPERTY);
		http.stop(0);
	}
}
