/*
 * Imitates a UPnP media renderer that plays nothing: actions run under the object's lock, and
 * setState with a timer keeps the position clock and the track end in step.
 */
package com.belrobex.dixim.android.host;

import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a media renderer (UPnP MediaRenderer:1) on 127.0.0.1: AVTransport (SetAVTransportURI, Play, Pause,
 * Stop, Seek, GetPositionInfo, GetTransportInfo, GetCurrentTransportActions, LastChange events), RenderingControl
 * (Get/SetVolume, Get/SetMute, LastChange events) and ConnectionManager (GetProtocolInfo). It plays nothing: it
 * keeps the transport state, the position (the clock runs while PLAYING), the volume and the mute flag; a track
 * ends (STOPPED) when the clock reaches the duration of its metadata. It sends a LastChange event only on a change.
 * Use: {@code renderer = new MediaRendererStandIn(); renderer.start(); ... renderer.stop();}
 */
public class MediaRendererStandIn extends StandInDevice {
	public static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
	public static final String SINK = "http-get:*:image/png:*,http-get:*:image/jpeg:*,http-get:*:audio/wav:*,http-get:*:audio/mpeg:*,"
			+ "http-get:*:audio/L16:*,http-get:*:video/mp4:*,http-get:*:video/mpeg:*";

	private String state = "NO_MEDIA_PRESENT";
	private String uri = "";
	private String metadata = "";
	private long duration;
	private long position; // ms before playStarted
	private long playStarted;
	private int volume = 20;
	private boolean mute;
	private final java.util.Timer clock = new java.util.Timer(true);
	private java.util.TimerTask end; // the end of the playing track
	/** The URIs set, in order. */
	public final java.util.List<String> uris = new java.util.concurrent.CopyOnWriteArrayList<>();

	@Override
	protected String deviceType() {
		return TYPE;
	}

	@Override
	protected String deviceElements() {
		return "<friendlyName>Stand-in Media Renderer</friendlyName><manufacturer>Stand-in</manufacturer><modelName>Stand-in DMR</modelName>"
				+ "<modelNumber>SI-2</modelNumber><dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>";
	}

	@Override
	protected Map<String, String> services() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("AVTransport", Upnp.AVT);
		m.put("RenderingControl", Upnp.RCS);
		m.put("ConnectionManager", Upnp.CMS);
		return m;
	}

	@Override
	public synchronized void stop() {
		clock.cancel();
		super.stop();
	}

	public synchronized String transportState() {
		return state;
	}

	public synchronized String currentUri() {
		return uri;
	}

	public synchronized int volume() {
		return volume;
	}

	public synchronized boolean mute() {
		return mute;
	}

	public synchronized long positionMillis() {
		return now();
	}

	private long now() {
		return state.equals("PLAYING") ? position + System.currentTimeMillis() - playStarted : position;
	}

	private static String lastChange(String ns, String... vars) {
		StringBuilder sb = new StringBuilder("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/" + ns + "/\"><InstanceID val=\"0\">");
		for (int i = 0; i < vars.length; i += 2) {
			sb.append('<').append(vars[i]).append(" val=\"").append(Upnp.esc(vars[i + 1])).append("\"/>");
		}
		return sb.append("</InstanceID></Event>").toString();
	}

	@Override
	protected synchronized String[] eventState(String service) {
		if (service.equals("AVTransport")) {
			return new String[] { "LastChange", lastChange("AVT", "TransportState", state, "AVTransportURI", uri) };
		}
		if (service.equals("RenderingControl")) {
			return new String[] { "LastChange", lastChange("RCS", "Volume", String.valueOf(volume), "Mute", mute ? "1" : "0") };
		}
		return new String[] { "SinkProtocolInfo", SINK };
	}

	private void setState(String s) {
		if (state.equals("PLAYING")) {
			position = now();
		}
		playStarted = System.currentTimeMillis();
		if (!s.equals(state)) {
			state = s;
			event("AVTransport", "LastChange", lastChange("AVT", "TransportState", s));
		}
		timeTrackEnd();
	}

	/** While PLAYING, the track ends when the position reaches its duration: STOPPED at 0. */
	private void timeTrackEnd() {
		if (end != null) {
			end.cancel();
		}
		if (!state.equals("PLAYING") || duration <= 0) {
			return;
		}
		end = new java.util.TimerTask() {
			@Override
			public void run() {
				synchronized (MediaRendererStandIn.this) {
					if (end == this) {
						setState("STOPPED");
						position = 0;
					}
				}
			}
		};
		clock.schedule(end, Math.max(0, duration * 1000 - position));
	}

	@Override
	protected synchronized String[] action(String service, String action, Element args) throws Exception {
		switch (action) {
		case "GetProtocolInfo":
			return new String[] { "Source", "", "Sink", SINK };
		case "SetAVTransportURI":
			uri = Upnp.text(args, "CurrentURI");
			uris.add(uri);
			metadata = Upnp.text(args, "CurrentURIMetaData");
			Element res = metadata == null || metadata.isEmpty() ? null : Upnp.first(Upnp.parse(metadata).getDocumentElement(), "res");
			duration = res == null || res.getAttribute("duration").isEmpty() ? 0 : Upnp.seconds(res.getAttribute("duration"));
			setState("STOPPED");
			position = 0;
			return new String[0];
		case "Play":
			if (uri.isEmpty()) {
				throw new Upnp.SoapException(500, 701);
			}
			// The Speed argument that UPnP Play carries is ignored; playback always runs at speed
			// 1.
			setState("PLAYING");
			return new String[0];
		case "Pause":
			if (!state.equals("PLAYING")) {
				throw new Upnp.SoapException(500, 701);
			}
			setState("PAUSED_PLAYBACK");
			return new String[0];
		case "Stop":
			if (!uri.isEmpty()) {
				setState("STOPPED");
				position = 0;
			}
			return new String[0];
		case "Seek":
			if (uri.isEmpty()) {
				throw new Upnp.SoapException(500, 701);
			}
			// Target is always read as a time, and Seek's Unit argument (such as TRACK_NR in UPnP)
			// is ignored.
			position = Upnp.seconds(Upnp.text(args, "Target")) * 1000;
			playStarted = System.currentTimeMillis();
			timeTrackEnd();
			return new String[0];
		case "GetTransportInfo":
			return new String[] { "CurrentTransportState", state, "CurrentTransportStatus", "OK", "CurrentSpeed", "1" };
		case "GetPositionInfo":
			String t = Upnp.time(now() / 1000);
			return new String[] { "Track", uri.isEmpty() ? "0" : "1", "TrackDuration", Upnp.time(duration), "TrackMetaData", metadata,
					"TrackURI", uri, "RelTime", t, "AbsTime", t, "RelCount", "2147483647", "AbsCount", "2147483647" };
		case "GetCurrentTransportActions":
			return new String[] { "Actions", uri.isEmpty() ? "" : state.equals("PLAYING") ? "Pause,Stop,Seek" : "Play,Stop,Seek" };
		case "GetVolume":
			return new String[] { "CurrentVolume", String.valueOf(volume) };
		case "SetVolume":
			volume = Math.max(0, Math.min(100, Integer.parseInt(Upnp.text(args, "DesiredVolume"))));
			event("RenderingControl", "LastChange", lastChange("RCS", "Volume", String.valueOf(volume)));
			return new String[0];
		case "GetMute":
			return new String[] { "CurrentMute", mute ? "1" : "0" };
		case "SetMute":
			String m = Upnp.text(args, "DesiredMute");
			mute = m.equals("1") || m.equalsIgnoreCase("true");
			event("RenderingControl", "LastChange", lastChange("RCS", "Mute", mute ? "1" : "0"));
			return new String[0];
		default:
			throw new Upnp.SoapException(500, 401);
		}
	}
}
