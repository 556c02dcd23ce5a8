/*
 * Queues playback-control requests for a UPnP media renderer and sends them through DmpHelper. It
 * then matches the asynchronous result events back to the queued commands by request id. Each
 * request method adds a ControlCommand and restarts a 500 ms timer, and each tick dispatches the
 * queue head when nothing is in flight. The listener callbacks remove the command on success,
 * retry it once on a first error, or the timer drops it after about 35 s, and results are
 * forwarded to the registered PlaybackListener and ErrorListener. connectAndSetMedia is the usual
 * entry point, and release undoes it, including the service binding and receiver set up in
 * bindDmrService.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.belrobex.dixim.android.upnp.controlpoint.helper.ConnectionErrorEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ControlErrorEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ControlEventListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.upnp.controlpoint.helper.LevelEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MetadataEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MuteEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.PositionEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceActionEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceErrorEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceEventListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.TextEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.TextListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.TransportErrorEvent;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.DeviceDescriptionUtil;
import com.belrobex.dixim.android.util.ErrorType;
import com.belrobex.dixim.android.util.TimeUtil;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single shared instance registered with DmpHelper as its listener; state is guarded partly by
 * this object's monitor and partly by commandQueue's monitor.
 */
public class DmcController implements TextListener, ServiceEventListener, ControlEventListener {
	/**
	 * Action names stored on each command; removeCommandsByAction and onTextEvent compare against
	 * them, and onServiceError hands the last one to onActionFailed.
	 */
	public static final String SET_MEDIA = "SETMEDIA";
	public static final String PLAY = "PLAY";
	public static final String PAUSE = "PAUSE";
	public static final String STOP = "STOP";
	public static final String SEEK = "SEEK";
	public static final String SET_VOLUME = "SETVOLUME";
	public static final String SET_MUTE = "SETMUTE";

	public interface PlaybackListener {
		public boolean onStateChanged(String state);

		public boolean onTransportError(ErrorType errCode);

		public void onRequestCompleted();

		public void onMediaInfo(int duration, String artist, String title,
				String album, String albumArtUri);

		public void onActionFailed(String request);
	}

	public interface ErrorListener {
		public boolean onPlayFailed(ErrorType errCode);

		public boolean onPauseFailed(ErrorType errCode);

		public boolean onSeekFailed(ErrorType errCode);

		public boolean onVolumeFailed(ErrorType errCode);

		public void onMuteChanged(boolean enabled);

		public void onVolumeChanged(int currentVolume);
	}

	/**
	 * serviceBound is set when bindService succeeds and is read by unbindDmrService.
	 */
	private class DeviceServiceConnection implements ServiceConnection {
		/**
		 * Keeps the binder as an IDeviceManagerService proxy; the flag is also set here so
		 * unbindDmrService will unbind.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			deviceManagerService = IDeviceManagerService.Stub
					.asInterface(service);
			serviceBound = true;
		}

		/**
		 * Only the proxy is dropped; serviceBound stays set so unbindDmrService still unbinds.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			deviceManagerService = null;
		}
	}

	/**
	 * Registered in bindDmrService for the two DeviceManagerService actions; both handlers act
	 * only when the intent's "udn" extra equals dmrUdn, the renderer recorded at bind time.
	 */
	private class DmrEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DeviceManagerService.ACTION_JOIN)) {
				onDmrRemoved(intent);
			} else if (intent.getAction().equals(
					DeviceManagerService.ACTION_LEAVE)) {
				onAvtUnsubscribed(intent);
			}
		}

		/**
		 * Clears the cached state and resubscribes to AVT events, then asks for fresh transport
		 * info so that onTextEvent can refill transportState.
		 */
		private void onDmrRemoved(Intent intent) {
			String target = intent.getStringExtra("udn");
			if (target != null && target.equals(dmrUdn)) {
				resetPlaybackState();
				DmpHelper.getTransportInfo(DmcController.this);
			}
		}

		/**
		 * Drops the AVT subscription and reports PAUSED_PLAYBACK; transportState is only changed
		 * when a playback listener exists.
		 */
		private void onAvtUnsubscribed(Intent intent) {
			String serverStream = intent.getStringExtra("udn");
			if (serverStream != null && serverStream.equals(dmrUdn)) {
				DmpHelper.removeAvtEventSubscribed();
				if (playbackListener != null) {
					transportState = "PAUSED_PLAYBACK";
					playbackListener.onStateChanged(transportState);
				}
			}
		}
	}

	/**
	 * Tick period of the dispatch timer; elapsedMs grows by this amount per tick.
	 */
	private static final int RETRY_DELAY_MS = 500;
	/**
	 * Once elapsedMs exceeds this, the in-flight command is dropped; counting from a reset, that
	 * first holds at 35500, on the 72nd tick.
	 */
	private static final int MAX_WAIT_MS = 35000;
	/**
	 * Delay the media task sleeps before calling DmpHelper.setMedia.
	 */
	private static final int MEDIA_RETRY_DELAY_MS = 2000;

	/**
	 * Eager singleton; the constructor is private.
	 */
	private static DmcController INSTANCE = new DmcController();
	private PlaybackListener playbackListener;
	private ErrorListener errorListener;
	private String transportState;
	private LinkedList<ControlCommand> commandQueue = new LinkedList<ControlCommand>();
	private Timer timer;
	/**
	 * Static, so it is shared by whichever timer is running; it is reset when the timer starts and
	 * on each matched response.
	 */
	private static int elapsedMs = 0;
	/**
	 * Set only by SeekCommand and cleared by onServiceError when the matching code arrives.
	 */
	int pendingRequestId = 0;
	/**
	 * Action of the last dispatched command; onServiceError reports it when a request fails for
	 * good.
	 */
	private String lastRequestedAction = null;
	boolean dmrCompatible = false;

	// Bound device manager service, null while disconnected.
	private IDeviceManagerService deviceManagerService = null;
	private DeviceServiceConnection serviceConnection = null;
	private DmrEventReceiver eventReceiver = null;
	private String dmrUdn = null;
	/**
	 * Starts with every action flag and is replaced by the actions reported in a successful
	 * PositionEvent.
	 */
	int transportActions = DmpHelper.DMR_ACTION_FLAG_ALL;
	private boolean serviceBound = false;

	public static DmcController getInstance() {
		return INSTANCE;
	}

	private DmcController() {
		DmpHelper.addListener(this);
	}

	/**
	 * Linear search by request id; returns null when no queued command carries the id, for example
	 * after the command was removed or its id reset.
	 */
	private ControlCommand findCommandById(int id) {
		for (ControlCommand command : commandQueue) {
			if (command.getRequestId() == id) {
				return command;
			}
		}
		return null;
	}

	/**
	 * A null state, as after resetPlaybackState or release, counts as stopped, along with
	 * NO_MEDIA_PRESENT and STOPPED; any other text does not.
	 */
	private synchronized boolean isTransportStopped() {
		if (transportState == null)
			return true;
		if (transportState.equals("NO_MEDIA_PRESENT"))
			return true;
		if (transportState.equals("STOPPED"))
			return true;
		return false;
	}

	/**
	 * Fetches the full description through DmpHelper and appends a NUL character before parsing.
	 * It accepts only when the manufacturer is exactly "UPnP Forum", the manufacturer URL has the
	 * expected prefix and the model description starts with "UCTT"; any missing field rejects.
	 */
	private boolean isUpnpCompatibleDevice(String deviceDescription) {
		String desc;
		desc = DmpHelper.getDeviceDescription(deviceDescription);
		if (desc == null)
			return false;
		desc += '\0';
		String model = DeviceDescriptionUtil.getModelDescription(desc);
		String manufactURL = DeviceDescriptionUtil.getManufacturerURL(desc);
		String manufact = DeviceDescriptionUtil.getManufacturer(desc);
		if (manufact == null)
			return false;
		if (!manufact.equals("UPnP Forum"))
			return false;
		if (manufactURL == null)
			return false;
		if (!manufactURL.startsWith("http://www.upnp.org"))
			return false;
		if (model == null)
			return false;
		if (!model.startsWith("UCTT"))
			return false;
		return true;
	}

	/**
	 * Lets seek, setMute and setVolume keep only the newest request of that kind. A head command
	 * already in flight is removed too, and its later response then matches nothing in
	 * completeCommand.
	 */
	private void removeCommandsByAction(String action) {
		synchronized (commandQueue) {
			ListIterator<ControlCommand> i = commandQueue.listIterator();
			while (i.hasNext()) {
				if (i.next().getAction().equals(action)) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Restarts dispatch from scratch: any old timer is cancelled and elapsedMs is reset, and
	 * nothing is scheduled for an empty queue. The daemon timer fires at once and then every
	 * RETRY_DELAY_MS.
	 */
	private void startQueueTimer() {
		cancelTimer();
		if (commandQueue == null || commandQueue.size() <= 0)
			return;
		elapsedMs = 0;
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			// Takes the locks in the order this, then commandQueue, matching the synchronized
			// public methods that reach commandQueue.
			private boolean hasDispatchPending() {
				if(commandQueue == null)
					return false;
				synchronized (DmcController.this) {
					synchronized (commandQueue) {
						for(ControlCommand cmd : commandQueue) {
							if(cmd.isDispatchPending())
								return true;
						}
					}
				}
				return false;
			}

			// Drops only the first in-flight command, so the next tick can dispatch the new head.
			private void removeDispatchPending() {
				synchronized (commandQueue) {
					for (ControlCommand command : commandQueue) {
						if (command.isDispatchPending()) {
							commandQueue.remove(command);
							break;
						}
					}
				}
			}

			// Example: a queued play is marked pending on the first tick and DmpHelper.play is
			// called. Its result event removes it through completeCommand and resets elapsedMs,
			// and a later tick sends the next command.
			@Override
			public void run() {
				try {
					if (commandQueue == null || commandQueue.size() <= 0) {
						return;
					}

					if (elapsedMs > MAX_WAIT_MS) {
						elapsedMs = 0;
						removeDispatchPending();
						return;
					}

					// peek leaves the command at the head until completeCommand or the timeout
					// removes it.
					if(!hasDispatchPending()) {
						ControlCommand command = commandQueue.peek();
						if (command != null) {
							command.setDispatchPending(true);
							lastRequestedAction = command.getAction();
							command.execute2();
						}
					}
				} catch (Exception e) {
					// errors are ignored so the timer keeps running
				}
				// Skipped by the early returns, so a timeout tick or an empty-queue tick adds no
				// time.
				elapsedMs += RETRY_DELAY_MS;
			}

		}, 0, RETRY_DELAY_MS);
	}

	/**
	 * A null state makes isTransportStopped true; the return value is the outcome of the AVT
	 * resubscription.
	 */
	private synchronized boolean resetPlaybackState() {
		transportState = null;
		return DmpHelper.subscribeAvtEvent();
	}

	/**
	 * Settles the command matching a result event. Success removes it. A first error marks it
	 * failed and, if it is the head, clears its id and pending flag so the next tick sends it
	 * again, returning true. A second error removes it. Example: SET_VOLUME with id 7 errors, is
	 * resent and gets a new id, then errors again and is removed. The timer stops once the queue
	 * is empty.
	 */
	private boolean completeCommand(int id, ErrorType errStatus) {
		boolean retry = false;
		synchronized (commandQueue) {
			ControlCommand command = findCommandById(id);
			if (command == null) {

				// Unknown ids still stop the timer when nothing is left.
				if (commandQueue == null || commandQueue.size() <= 0) {
					cancelTimer();
				}
				return retry;
			}

			if (errStatus == ErrorType.NONE) {
				elapsedMs = 0;
				commandQueue.remove(command);
			} else {
				elapsedMs = 0;

				if (command.isFailed()) {
					commandQueue.remove(command);
				} else {
					try {
						command.setFailed(true);
						ControlCommand current = commandQueue.get(0);
						if (command.getRequestId() == current.getRequestId()) {
							command.setDispatchPending(false);
							// An id of -1 means no request is outstanding, so a late event
							// carrying the old id no longer matches.
							command.setRequestId(-1);
							commandQueue.set(0, command);
							retry = true;
						}
					} catch (Exception e) {
						Log.e("Dmc", "request retry error.");
					}
				}
			}

			if (commandQueue == null || commandQueue.size() <= 0) {
				cancelTimer();
			}
		}
		return retry;
	}

	/**
	 * Any result settles the matching command, but only a successful event replaces the cached
	 * transport actions.
	 */
	@Override
	public void onPositionEvent(PositionEvent e) {
		completeCommand(e.getCode(), e.getErrorType());
		if (e.getErrorType() != ErrorType.NONE)
			return;
		transportActions = e.getActions();
	}

	/**
	 * Settles the command and forwards any error to the error listener's onPlayFailed.
	 */
	@Override
	public synchronized void onControlError(ControlErrorEvent e) {
		completeCommand(e.getCode(), e.getErrorType());
		if (e.getErrorType() != ErrorType.NONE) {
			if (errorListener != null)
				errorListener.onPlayFailed(e.getErrorType());
		}
	}

	/**
	 * Caches and forwards the state text. A STOPPED state after a set-media request clears
	 * lastRequestedAction.
	 */
	@Override
	public synchronized void onTextEvent(TextEvent e) {
		transportState = e.getText();

		if (playbackListener != null)
			playbackListener.onStateChanged(transportState);

		if (lastRequestedAction != null
				&& lastRequestedAction.equals(SET_MEDIA)
				&& transportState.equals("STOPPED")) {
			lastRequestedAction = null;
		}
	}

	/**
	 * Base of queued requests. requestId stays -1 until a DmpHelper call returns a nonzero id,
	 * dispatchPending marks the command the timer has sent, and failed records one failed
	 * response.
	 */
	abstract class ControlCommand {
		public int requestId = -1;
		public boolean dispatchPending = false;
		public boolean failed = false;
		public String action;

		public ControlCommand(String action) {
			this.action = action;
		}

		public String getAction() {
			return action;
		}

		public int getRequestId() {
			return requestId;
		}

		public boolean isFailed() {
			return failed;
		}

		public boolean isDispatchPending() {
			return dispatchPending;
		}

		public void setFailed(boolean failed) {
			this.failed = failed;
		}

		public void setDispatchPending(boolean pending) {
			dispatchPending = pending;
		}

		public void setRequestId(int id) {
			requestId = id;
		}

		/**
		 * Implementations store the returned id only when it is nonzero; on zero the command keeps
		 * id -1 and stays in flight until the timeout drops it.
		 */
		public abstract void execute2();
	}

	abstract class VolumeCommandBase extends ControlCommand {
		protected int volume;

		VolumeCommandBase(int volume) {
			super(SET_VOLUME);
			this.volume = volume;
		}
	}

	abstract class MuteCommandBase extends ControlCommand {
		protected boolean mute;

		MuteCommandBase(boolean mute) {
			super(SET_MUTE);
			this.mute = mute;
		}
	}

	abstract class SeekCommandBase extends ControlCommand {
		protected String position;
		protected boolean relative;

		SeekCommandBase(boolean relative, String position) {
			super(SEEK);
			this.relative = relative;
			this.position = position;
		}
	}

	abstract class MediaCommandBase extends ControlCommand {
		protected String mediaUri;
		protected int startPosition;

		MediaCommandBase(String mediaUri, int startPosition) {
			super(SET_MEDIA);
			this.mediaUri = mediaUri;
			this.startPosition = startPosition;
		}
	}

	/**
	 * Sends the set-media request off the calling thread after the given delay; the id is stored
	 * in onPostExecute, so until then the command is in flight with id -1.
	 */
	class MediaRetryTask extends AsyncTask<Integer, Void, Integer> {
		private MediaCommandBase command;

		public MediaRetryTask(MediaCommandBase command) {
			this.command = command;
		}

		@Override
		protected Integer doInBackground(Integer... delay) {
			// Returns 0 with no command, which onPostExecute ignores.
			if (command == null)
				return 0;

			try {
				int ms = delay[0];
				// An interrupted sleep is only logged, and the request is still sent.
				if (ms > 0) {
					Thread.sleep(ms);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return DmpHelper.setMedia(command.mediaUri, command.startPosition,
					DmcController.this);
		}

		@Override
		protected void onPostExecute(Integer id) {
			if (id != null && id != 0) {
				command.setRequestId(id);
			}
		}
	}

	/**
	 * Each dispatch, including a retry, waits MEDIA_RETRY_DELAY_MS before sending.
	 */
	class SetMediaCommand extends MediaCommandBase {
		SetMediaCommand(String mediaUri, int startPosition) {
			super(mediaUri, startPosition);
		}

		@Override
		public void execute2() {
			MediaRetryTask task = new MediaRetryTask(this);
			task.execute(MEDIA_RETRY_DELAY_MS);
		}
	}

	class PlayCommand extends ControlCommand {
		PlayCommand(String action) {
			super(action);
		}

		@Override
		public void execute2() {
			int id = DmpHelper.play(DmcController.this);
			if (id != 0) {
				setRequestId(id);
			}
		}
	}

	class PauseCommand extends ControlCommand {
		PauseCommand(String action) {
			super(action);
		}

		@Override
		public void execute2() {
			int id = DmpHelper.pause(DmcController.this);
			if (id != 0) {
				setRequestId(id);
			}
		}
	}

	class StopCommand extends ControlCommand {
		StopCommand(String action) {
			super(action);
		}

		@Override
		public void execute2() {
			int id = DmpHelper.stop2(DmcController.this);
			if (id != 0) {
				setRequestId(id);
			}
		}
	}

	class SeekCommand extends SeekCommandBase {
		SeekCommand(boolean relative, String position) {
			super(relative, position);
		}

		/**
		 * Uses the track-number seek when both devices passed checkDeviceCompatibility, and plain
		 * seek otherwise. The id is also kept in pendingRequestId so onServiceError can signal
		 * completion.
		 */
		@Override
		public void execute2() {
			int id;
			if (dmrCompatible) {
				id = DmpHelper.seekTrackNr(DmcController.this, relative,
						position);
			} else {
				id = DmpHelper.seek(DmcController.this, relative, position);
			}
			if (id != 0) {
				pendingRequestId = id;
				setRequestId(id);
			}
		}
	}

	class SetVolumeCommand extends VolumeCommandBase {
		SetVolumeCommand(int volume) {
			super(volume);
		}

		@Override
		public void execute2() {
			int id = DmpHelper.setVolume(DmcController.this, volume);
			if (id != 0) {
				setRequestId(id);
			}
		}
	}

	class SetMuteCommand extends MuteCommandBase {
		SetMuteCommand(boolean mute) {
			super(mute);
		}

		@Override
		public void execute2() {
			int id = DmpHelper.setMute(DmcController.this, mute);
			if (id != 0) {
				setRequestId(id);
			}
		}
	}

	/**
	 * Queued commands stay; they are sent only after the next startQueueTimer.
	 */
	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public boolean isPlaying() {
		return DmpHelper.getMute(getInstance()) != 0;
	}

	public int getVolume() {
		return DmpHelper.getPositionInfo(getInstance());
	}

	public boolean isMuted() {
		return DmpHelper.getVolume(getInstance()) != 0;
	}

	/**
	 * Each request method queues its command and restarts the timer, which also resets the timeout
	 * count.
	 */
	public synchronized boolean pause() {
		boolean result = commandQueue.offer(new PauseCommand(PAUSE));
		startQueueTimer();
		return result;
	}

	public synchronized boolean play() {
		boolean result = commandQueue.offer(new PlayCommand(PLAY));
		startQueueTimer();
		return result;
	}

	/**
	 * Replaces any earlier queued seek. The argument is divided by 1000 before formatting, so
	 * 90000 reaches TimeUtil as 90.
	 */
	public synchronized boolean seek(boolean relative, int seconds) {
		removeCommandsByAction(SEEK);

		String position = TimeUtil.convertSecToHhmmss(seconds / 1000);
		boolean result = commandQueue.offer(new SeekCommand(relative, position));
		startQueueTimer();
		return result;
	}

	/**
	 * Clears lastRequestedAction so that the earlier request no longer counts when the next
	 * STOPPED state arrives.
	 */
	public synchronized boolean setMedia(String mediaUri, int startPosition) {
		lastRequestedAction = null;
		boolean result = commandQueue.offer(new SetMediaCommand(mediaUri,
				startPosition));
		startQueueTimer();
		return result;
	}

	public synchronized boolean setMute(boolean isEnabled) {
		removeCommandsByAction(SET_MUTE);
		boolean result = commandQueue.offer(new SetMuteCommand(isEnabled));
		startQueueTimer();
		return result;
	}

	public synchronized boolean setVolume(int volume) {
		removeCommandsByAction(SET_VOLUME);
		boolean result = commandQueue.offer(new SetVolumeCommand(volume));
		startQueueTimer();
		return result;
	}

	/**
	 * Discards every queued request, including one in flight, so STOP goes out first; responses to
	 * discarded requests match nothing.
	 */
	public synchronized boolean stop() {
		synchronized (commandQueue) {
			commandQueue.clear();
		}

		lastRequestedAction = null;
		cancelTimer();

		boolean result = commandQueue.offer(new StopCommand(STOP));
		startQueueTimer();
		return result;
	}

	/**
	 * Sends stop directly and returns DmpHelper's request id; no queued command carries that id,
	 * so its result event settles nothing.
	 */
	public synchronized int forceStop() {
		synchronized (commandQueue) {
			commandQueue.clear();
		}

		lastRequestedAction = null;
		cancelTimer();

		return DmpHelper.stop2(this);
	}

	public boolean isDmrCompatible() {
		return dmrCompatible;
	}

	public String getTransportState() {
		return transportState;
	}

	/**
	 * Both descriptions must pass; the flag is cleared first so any failure leaves it false.
	 */
	public boolean checkDeviceCompatibility(String dmrDescription, String dmpDescription) {
		dmrCompatible = false;
		if (!isUpnpCompatibleDevice(dmrDescription))
			return false;

		if (!isUpnpCompatibleDevice(dmpDescription))
			return false;

		dmrCompatible = true;
		return true;
	}

	/**
	 * True between a dispatched seek and its matching ServiceErrorEvent.
	 */
	public synchronized boolean hasPendingRequest() {
		return pendingRequestId != 0;
	}

	/**
	 * Order: stop playback if it is active (releasing on failure), install the listeners, queue
	 * STOP, request transport info, queue SET_MEDIA behind the STOP, query the transport actions,
	 * then bind the device service. Returns false, without binding, when the transport-info or
	 * set-media step fails.
	 */
	public boolean connectAndSetMedia(Context context, PlaybackListener listener,
                                      ErrorListener errorListener, String mediaUri, int startPosition) {
		boolean result = false;
		if (!isTransportStopped()) {
			result = stop();
 			if (!result) {
				release(context);
                return result;
            }
		}

		this.playbackListener = listener;
		this.errorListener = errorListener;

		// Clears anything queued earlier, so the set-media below follows a single STOP.
		stop();

		result = DmpHelper.getTransportInfo((this)) != 0;
		if(!result)
			return result;

		result = setMedia(mediaUri, startPosition);
		if(!result)
			return result;

		DmpHelper.getCurrentTransportActions(this);

		bindDmrService(context);

		return result;
	}

	/**
	 * Paired with unbindDmrService, which unregisters the receiver and unbinds; serviceBound takes
	 * bindService's result, so unbinding happens only after a successful bind.
	 */
	void bindDmrService(Context context) {
		dmrUdn = DmpHelper.getDmr();
		serviceConnection = new DeviceServiceConnection();
		eventReceiver = new DmrEventReceiver();

		Intent intent = new Intent(context, DeviceManagerService.class);

		BroadcastIntentUtil.registerReceiverNotExported(context,
				eventReceiver, new IntentFilter(
						DeviceManagerService.ACTION_JOIN));
		BroadcastIntentUtil.registerReceiverNotExported(context,
				eventReceiver, new IntentFilter(
						DeviceManagerService.ACTION_LEAVE));
		serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Settles the command; errors go to the error listener's onPauseFailed.
	 */
	@Override
	public synchronized void onTransportError(TransportErrorEvent e) {
		completeCommand(e.getCode(), e.getErrorType());
		if (e.getErrorType() != ErrorType.NONE) {
			if (errorListener != null) {
				errorListener.onPauseFailed(e.getErrorType());
			}
		}
	}

	/**
	 * A second call finds both references null and only clears dmrUdn.
	 */
	void unbindDmrService(Context context) {
		if (serviceConnection != null) {
			// unbindService is called only when bindService succeeded.
			if (serviceBound) {
				context.unbindService(serviceConnection);
				serviceBound = false;
			}
			serviceConnection = null;
		}
		if (eventReceiver != null) {
			context.unregisterReceiver(eventReceiver);
			eventReceiver = null;
		}
		dmrUdn = null;
	}

	/**
	 * When completeCommand scheduled a retry, the listener hears nothing for this attempt;
	 * otherwise the error or the new level is forwarded.
	 */
	@Override
	public void onLevelChanged(LevelEvent e) {
		if (completeCommand(e.getCode(), e.getErrorType()))
			return;

		if (errorListener == null)
			return;

		if (e.getErrorType() != ErrorType.NONE) {
			errorListener.onSeekFailed(e.getErrorType());
		} else {
			errorListener.onVolumeChanged(e.getLevel());
		}
	}

	/**
	 * Stops AVT events, clears the queue and cached state under this object's lock, then unbinds
	 * and unsets the media.
	 */
	public void release(Context context) {
		DmpHelper.unsubscribeAvtEvent();
		synchronized (this) {
			commandQueue.clear();
			transportState = null;
			playbackListener = null;
			lastRequestedAction = null;
		}

		unbindDmrService(context);

		DmpHelper.unsetMedia(this);
	}

	/**
	 * A successful event's name becomes the cached transport state.
	 */
	@Override
	public synchronized void onServiceAction(ServiceActionEvent e) {
		completeCommand(e.getCode(), e.getErrorType());
		if (e.getErrorType() != ErrorType.NONE)
			return;

		transportState = e.getName();
	}

	/**
	 * Same retry rule as onLevelChanged; otherwise the error or the mute state is forwarded.
	 */
	@Override
	public void onMuteChanged(MuteEvent e) {
		if (completeCommand(e.getCode(), e.getErrorType()))
			return;

		if (errorListener == null)
			return;

		if (e.getErrorType() != ErrorType.NONE) {
			errorListener.onVolumeFailed(e.getErrorType());
		} else {
			errorListener.onMuteChanged(e.isEnabled());
		}
	}

	/**
	 * Reports metadata only for successful events and only to a registered playback listener.
	 */
	@Override
	public void onMetadataEvent(MetadataEvent e) {
		completeCommand(e.getCode(), e.getErrorType());
		if (e.getErrorType() != ErrorType.NONE)
			return;

		if (playbackListener == null)
			return;

		playbackListener.onMediaInfo(e.getCode(), e.getTitle(), e.getArtist(),
				e.getAlbum(), e.getArtUri());
	}

	/**
	 * An error that will not be retried is reported with the last dispatched action. Separately, a
	 * code matching the outstanding seek signals completion and clears pendingRequestId, so
	 * hasPendingRequest turns false.
	 */
	@Override
	public synchronized void onServiceError(ServiceErrorEvent e) {
		boolean handled = completeCommand(e.getCode(), e.getErrorType());

		if (e.getErrorType() != ErrorType.NONE) {
			if (!handled && playbackListener != null)
				playbackListener.onActionFailed(lastRequestedAction);
		}
		if (e.getCode() == pendingRequestId) {
			if (playbackListener != null)
				playbackListener.onRequestCompleted();

			pendingRequestId = 0;
		}
	}

	/**
	 * A successful event resets the cached state and resubscribes to AVT events. When a retry is
	 * scheduled, the listener gets NONE instead of the error, since the request has not yet been
	 * given up.
	 */
	@Override
	public synchronized void onConnectionError(ConnectionErrorEvent e) {
		boolean handled = completeCommand(e.getCode(), e.getErrorType());
		if (e.getErrorType().equals(ErrorType.NONE)) {
			resetPlaybackState();
		}

		if (playbackListener == null)
			return;

		ErrorType errStatus = handled ? ErrorType.NONE : e.getErrorType();

		playbackListener.onTransportError(errStatus);
	}
}
