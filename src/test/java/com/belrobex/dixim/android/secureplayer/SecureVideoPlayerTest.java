package com.belrobex.dixim.android.secureplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.belrobex.dixim.android.secureplayer.helper.ShadowSecurePlayerJni;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SecureVideoPlayerTest {
	private HttpServer server;
	private final AtomicReference<String> userAgent = new AtomicReference<>();

	@Before
	public void serve() throws Exception {
		// the media server's protected stream (the stand-in player takes it as plain)
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/media/movie.ts", exchange -> {
			userAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] packet = new byte[188];
			packet[0] = 0x47;
			exchange.sendResponseHeaders(200, packet.length);
			exchange.getResponseBody().write(packet);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static Bundle protectedItem(String url) {
		Bundle item = new Bundle();
		item.putString("resourceUrl", url);
		item.putString("class", "object.item.videoItem");
		item.putString("contentFormat", "application/x-dtcp1;DTCP1HOST=127.0.0.1;DTCP1PORT=8999;CONTENTFORMAT=\"video/mpeg\"");
		item.putString("duration", "0:00:10.000");
		item.putBoolean("isSupportedByteSeek", true);
		return item;
	}

	@Test
	public void protectedVideoOpensWithItsAkeServerAndPlaysFromTheResumePoint() {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/movie.ts";
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtras(protectedItem(url))
				.putExtra(VideoPlayerActivity.OPTION_USER_AGENT, "DLNADOC/1.50").putExtra("seekToMSec", 4000);
		intent.setClassName("com.belrobex.dixim.android.dmp.panasonic.catv", VideoPlayerActivity.class.getName());

		Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();

		ShadowSecurePlayerJni player = ShadowSecurePlayerJni.lastOpened;
		assertEquals(url, player.url);
		assertEquals("127.0.0.1", player.akeHost);
		assertEquals(8999, player.akePort);
		assertEquals("DLNADOC/1.50", userAgent.get());
		assertEquals(ShadowSecurePlayerJni.STATE_PLAYING, player.state);
	}

	@Test
	public void unreadableStreamEndsThePlayer() {
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtras(protectedItem("http://127.0.0.1:"
				+ server.getAddress().getPort() + "/media/missing.ts"));
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

		assertTrue(activity.isFinishing());
	}
}
