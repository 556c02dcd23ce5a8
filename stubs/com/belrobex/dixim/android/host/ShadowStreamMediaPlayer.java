package com.belrobex.dixim.android.host;

import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the phone's media framework behind android.media.MediaPlayer (the host's part): Robolectric's
 * player plays only sources whose media info was given beforehand; here, as a phone's player does, each data
 * source is read (HTTP GET of the URL, or the file) and its length taken from the stream: a WAV's data chunk over
 * its byte rate, an MP4's movie header. An MPEG-TS stream (sync byte 0x47 every 188 bytes) plays as live: no
 * length (getDuration -1), read on while it plays, and complete only when the stream ends; release or reset closes
 * it. A source that can't be read (an HTTP error, no such file) or is none of these never prepares: prepareAsync
 * ends in the player's error (MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO or MEDIA_ERROR_UNSUPPORTED). A call in the
 * wrong state gives the player's error, as on a phone.
 */
@Implements(MediaPlayer.class)
public class ShadowStreamMediaPlayer extends ShadowMediaPlayer {
	private int error;
	private InputStream live;

	public ShadowStreamMediaPlayer() {
		setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
	}

	@Override
	public void doSetDataSource(DataSource source) {
		int ms;
		close();
		try {
			InputStream in = open(ReflectionHelpers.getField(source, "dataSource"));
			byte[] head = in.readNBytes(3 * 188);
			if (head.length == 3 * 188 && head[0] == 0x47 && head[188] == 0x47 && head[376] == 0x47) { // MPEG-TS
				MediaInfo info = new MediaInfo(-1, 0);
				info.events.clear(); // no end in the media: only the stream's end completes it
				info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
				addMediaInfo(source, info);
				error = 0;
				follow(live = in);
				super.doSetDataSource(source);
				return;
			}
			try (InputStream rest = in) {
				ms = duration(ByteBuffer.wrap(new SequenceInputStream(new ByteArrayInputStream(head), rest).readNBytes(16 << 20)));
			}
			error = ms < 0 ? MediaPlayer.MEDIA_ERROR_UNSUPPORTED : 0;
		} catch (IOException e) {
			ms = -1;
			error = MediaPlayer.MEDIA_ERROR_IO;
		}
		addMediaInfo(source, new MediaInfo(Math.max(ms, 0), error == 0 ? 0 : -1)); // a negative delay: never prepared
		super.doSetDataSource(source);
	}

	/** Reads the live stream on as the player plays it; at its end the player completes. */
	private void follow(InputStream in) {
		Object app = RuntimeEnvironment.getApplication();
		Thread t = new Thread(() -> {
			try {
				while (in.read(new byte[188 * 64]) >= 0) {
					// played
				}
			} catch (IOException e) {
				// closed by release or reset, or the connection dropped
			}
			postEvent((player, shadow) -> {
				if (live == in && app == RuntimeEnvironment.getApplication() && shadow.getState() == State.STARTED) {
					shadow.doStop();
					shadow.invokeCompletionListener();
				}
			});
		}, "live-stream");
		t.setDaemon(true);
		t.start();
	}

	private void close() {
		try (InputStream in = live) {
			live = null;
		} catch (IOException ignored) {
			// already gone
		}
	}

	@Implementation
	@Override
	protected void _release() {
		close();
		super._release();
	}

	@Implementation
	@Override
	protected void _reset() {
		close();
		super._reset();
	}

	@Implementation
	@Override
	protected void prepareAsync() {
		super.prepareAsync();
		int extra = error;
		if (extra != 0) {
			postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, extra));
		}
	}

	private static InputStream open(String source) throws IOException {
		URL url = source.startsWith("/") ? new File(source).toURI().toURL() : new URL(source);
		return url.openStream(); // an HTTP error status throws
	}

	/** The length in ms of a WAV or an MP4; -1 for anything else. */
	private static int duration(ByteBuffer b) {
		b.order(ByteOrder.LITTLE_ENDIAN);
		if (b.limit() >= 12 && b.getInt(0) == 0x46464952 && b.getInt(8) == 0x45564157) { // RIFF ... WAVE
			int rate = 0;
			for (int at = 12; at > 0 && at + 8 <= b.limit(); at += 8 + ((b.getInt(at + 4) + 1) & ~1)) {
				if (b.getInt(at) == 0x20746d66 && at + 20 <= b.limit()) { // "fmt ": its byte rate
					rate = b.getInt(at + 16);
				} else if (b.getInt(at) == 0x61746164 && rate > 0) { // "data"
					return (int) ((b.getInt(at + 4) & 0xffffffffL) * 1000 / rate);
				}
			}
			return -1;
		}
		b.order(ByteOrder.BIG_ENDIAN);
		return b.limit() >= 8 && b.getInt(4) == 0x66747970 ? mp4(b, 0, b.limit()) : -1; // an MP4 starts with "ftyp"
	}

	/** The movie header's duration in the boxes from..to, looking into "moov". */
	private static int mp4(ByteBuffer b, int from, int to) {
		for (int at = from, size; at + 8 <= to; at += size) {
			size = b.getInt(at);
			if (size < 8 || at + size > to) {
				return -1;
			}
			if (b.getInt(at + 4) == 0x6d6f6f76) { // "moov"
				return mp4(b, at + 8, at + size);
			}
			if (b.getInt(at + 4) == 0x6d766864 && size >= 32) { // "mvhd", version 0 or 1
				boolean v1 = b.get(at + 8) == 1;
				long scale = b.getInt(at + (v1 ? 28 : 20)) & 0xffffffffL;
				long length = v1 ? b.getLong(at + 32) : b.getInt(at + 24) & 0xffffffffL;
				return scale == 0 ? -1 : (int) (length * 1000 / scale);
			}
		}
		return -1;
	}
}
