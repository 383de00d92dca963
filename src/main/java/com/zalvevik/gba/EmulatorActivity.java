/*
 * Runs one emulator session on Android: it loads a ROM into a console held by the shared Link
 * object, runs it on an EmulatorThread, and draws it through a SurfaceView callback into a GL or
 * software renderer. Input from the touch keypad, the virtual keypad, sensors and a MOGA
 * controller is merged into one key bitmask. Remote link sessions over Wi‑Fi, Bluetooth or an NFC
 * handoff are started from the options menu, and their replies arrive through a Handler. Most
 * changes to emulator state are wrapped in suspendThread/resumeThread. Preferences are applied
 * through onPreferenceChanged both at startup and whenever a preference changes. Static fields
 * such as instanceCount and the one-time warning flags are shared by every instance in the
 * process.
 */
package com.zalvevik.gba;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvevik.gba.input.InputDevice;
import com.zalvevik.gba.input.KeyFilter;
import com.zalvevik.gba.input.MogaController;
import com.zalvevik.gba.input.SensorInput;
import com.zalvevik.gba.input.TouchKeypad;
import com.zalvevik.gba.input.keypad.VirtualKeypad;
import com.zalvevik.gba.layout.ControlBounds;
import com.zalvevik.gba.layout.LayoutLoader;
import com.zalvevik.gba.layout.NamedLayout;
import com.zalvevik.gba.red.R;
import com.zalvevik.gba.sensor.GyroFallbackHandler;
import com.zalvevik.gba.sensor.GyroHandler;
import com.zalvevik.gba.sensor.GyroSensitive;
import com.zalvevik.gba.sensor.LightSensorHandler;
import com.zalvevik.gba.sensor.RumbleHandler;
import com.zalvevik.gba.sensor.SensorHandler;
import com.zalvevik.gba.sensor.SolarFallbackHandler;
import com.zalvevik.gba.sensor.TiltHandler;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.LayoutsActivity;
import com.zalvevik.gba.util.DeviceCapabilities;
import com.zalvevik.gba.util.NfcHelper;
import com.zalvevik.gba.video.GlRenderer;
import com.zalvevik.gba.video.ShaderPass;
import com.zalvevik.gba.video.SoftwareRenderer;
import com.zalvevik.gba.video.VideoRenderer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both dialog listeners so the options menu and the sync dialog call back here;
 * onDialogDismissed is the point where the first ROM load starts.
 */
public class EmulatorActivity extends FragmentActivity implements OptionsMenu.OptionsMenuListener,
		SyncDialogFragment.SyncDismissListener {

	// ------------------------------------------------------------------------
	private interface FileTag {
		/**
		 * Request codes for startActivityForResult. onActivityResult also uses the raw codes 4, 5
		 * and 6 for Bluetooth requests, so a new tag must not reuse those values.
		 */
		int LOAD_STATE = 1;
		int SAVE_STATE = 2;
		int LOAD_ROM = 3;
		int LOCATE_GAME = 7;
	}

	/**
	 * Confirms closing the current console. When the box is left unchecked, closeAfterConfirm
	 * turns off this confirmation for later closes and resets.
	 */
	public static class CloseDialog extends DialogFragment implements
			DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.close)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setView(
							getActivity().getLayoutInflater().inflate(
									R.layout.close_rom_dialog, null))
					.setPositiveButton(R.string.close, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// The inflated close_rom_dialog view belongs to the dialog, so the checkbox is looked
			// up through the dialog rather than the activity.
			final Dialog dialogView = (Dialog) dialog;
			final CheckBox checkCloseConfirm = (CheckBox) dialogView
					.findViewById(R.id.confirm_on_close);
			final boolean confirmOnClose = checkCloseConfirm.isChecked();
			final EmulatorActivity activity = (EmulatorActivity) getActivity();
			activity.closeAfterConfirm(confirmOnClose);
		}
	}

	/**
	 * Closing all consoles is done by finishing the activity; onDestroy then closes every console
	 * if no other instance is alive.
	 */
	public static class CloseAllDialog extends DialogFragment implements
			DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.close_all)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.confirm_close_all)
					.setPositiveButton(R.string.close_all, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			getActivity().finish();
		}
	}

	/**
	 * Shown when the peer's ROM could not be found on this device. It cannot be cancelled, so the
	 * user must either pick the file or drop the link.
	 */
	public static class LinkRomDialog extends DialogFragment implements
			DialogInterface.OnClickListener {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Making the fragment non-cancelable stops Back or an outside tap from leaving the
			// link waiting for a ROM that never arrives.
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.link_remote)
					.setMessage(R.string.link_load_rom_message)
					.setPositiveButton(R.string.locate_game, this)
					.setNegativeButton(R.string.link_disconnect, this).create();
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			final EmulatorActivity activity = (EmulatorActivity) getActivity();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The result comes back in onActivityResult under LOCATE_GAME. That handler opens
				// the picked file against pendingLinkRom and shows this dialog again on resume if
				// the file does not match.
				activity.startFilePicker(FileTag.LOCATE_GAME,
						R.string.locate_game_title);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				activity.disconnectLink();
				break;
			}
		}
	}

	// ------------------------------------------------------------------------
	public static class ResetDialog extends DialogFragment implements
			DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.reset)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.confirm_reset)
					.setPositiveButton(R.string.reset, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			final EmulatorActivity activity = (EmulatorActivity) getActivity();
			// When a link is active, resetGame also tells the peer to reset.
			activity.resetGame();
		}
	}

	/**
	 * The static fields keep the last address and port the user typed, so reopening the dialog in
	 * the same process refills them.
	 */
	public static class WifiClientDialog extends DialogFragment implements
			DialogInterface.OnClickListener {
		private static CharSequence savedAddress;
		private static CharSequence savedPort;

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final View view = getActivity().getLayoutInflater()
					.inflate(R.layout.wifi_connect, null);
			final EditText port = (EditText) view.findViewById(R.id.port);
			// The hint shows the same default port that connectWifiClient falls back to.
			port.setHint(getActivity().getString(R.string.port_hint,
					Integer.valueOf(6374)));
			if (savedAddress != null) {
				final TextView ipAddress = (TextView) view
						.findViewById(R.id.ip_address);
				ipAddress.setText(savedAddress);
			}
			if (savedPort != null) {
				port.setText(savedPort);
			}
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.wifi_client)
					.setView(view)
					.setPositiveButton(R.string.connect, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			final Dialog dialogView = (Dialog) dialog;
			final TextView ipAddress = (TextView) dialogView
					.findViewById(R.id.ip_address);
			final CharSequence address = ipAddress.getText();
			savedAddress = address;
			final TextView portEdit = (TextView) dialogView
					.findViewById(R.id.port);
			final CharSequence port = portEdit.getText();
			savedPort = port;
			// An empty or non-numeric port leaves 0 here, and connectWifiClient then replaces it
			// with the default port.
			int portNumber = 0;
			try {
				portNumber = Integer.parseInt(port.toString());
			} catch (final NumberFormatException e) {
			}
			final EmulatorActivity activity = (EmulatorActivity) getActivity();
			activity.connectWifiClient(address.toString(), portNumber);
		}
	}

	// ------------------------------------------------------------------------
	private static class MessageHandler extends Handler {
		/**
		 * A weak reference keeps a queued link message from holding a destroyed activity alive;
		 * messages that arrive after the activity is collected are dropped.
		 */
		private final WeakReference<EmulatorActivity> activityRef;

		public MessageHandler(final EmulatorActivity activity) {
			activityRef = new WeakReference<EmulatorActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final EmulatorActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleLinkMessage(msg);
			}
		}
	}

	// ------------------------------------------------------------------------
	private class LoadRomTask extends AsyncTask {
		/**
		 * The console that was current before the load. finishLoad restores it when nothing else
		 * has become current in the meantime.
		 */
		private Console previousConsole;

		@Override
		protected Object doInBackground(final Object[] params) {
			return loadRomInBackground((String[]) params);
		}

		/**
		 * Runs on the background thread. It loads the file into the link, applying a patch when
		 * autoIPS is set, then creates a console for the returned hash, configures it and resets
		 * it. A null hash gives a null result, and finishLoad reports that as a failure.
		 */
		protected Console loadRomInBackground(final String... params) {
			final String romPath = params[0];
			final String romHash = link.loadRom(romPath,
					preferences.getBoolean("autoIPS", true));
			if (romHash == null) {
				return null;
			}
			final Console console = link.createConsole(romHash, -1);
			console.setRomFile(new File(romPath));
			prepareConsole(console);
			// The new console has not been added yet, so a size of 0 means this is the first
			// console of the session; only then is the autosave in slot 10 restored.
			if (link.getConsoles().size() == 0
					&& preferences.getBoolean("autoSave", false)) {
				loadStateSlot(console, 10);
			}
			return console;
		}

		@Override
		protected void onPostExecute(final Object result) {
			finishLoad((Console) result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts. Suspending the thread and
			// clearing currentConsole stop the emulator from running the old console while the new
			// ROM loads.
			emulatorThread.suspendThread();
			previousConsole = link.currentConsole;
			link.currentConsole = null;
		}

		/**
		 * Example: a second ROM fails to load while one console is open, so the old console
		 * becomes current again, a toast is shown and the thread resumes. If the first ROM at
		 * launch fails, no console exists and the activity finishes instead.
		 */
		protected void finishLoad(final Console console) {
			if (link.currentConsole == null) {
				link.currentConsole = previousConsole;
			}
			final int consoleCount = link.getConsoles().size();
			if (console == null) {
				Toast.makeText(EmulatorActivity.this,
						R.string.load_rom_failed, Toast.LENGTH_LONG).show();
				if (consoleCount == 0) {
					// No console is open now, close
					finish();
					return;
				}
			} else {
				// The console is added before setCurrentConsole, so showConsoleNumber finds its
				// index; a second console at index 1 shows the number 2.
				link.getConsoles().add(console);
				setCurrentConsole(console);
				showConsoleNumber(console);
				// initOnce does its one-time setup here, after the first console exists.
				initOnce();
			}
			emulatorThread.resumeThread();
		}

	}

	// ------------------------------------------------------------------------
	private final class SurfaceCallback implements SurfaceHolder.Callback,
			EmulatorThread.ThrottleListener {
		/**
		 * Named rectangles computed by the layout for the current surface size and keyboard state.
		 */
		Map<String, Rect> videoRects;
		/**
		 * Created, used and released on the emulator thread; null while no surface exists.
		 */
		VideoRenderer renderer;
		SurfaceHolder holder;
		/**
		 * Zero width or height means no surface size is known yet, and updateVideoRect does
		 * nothing.
		 */
		int width;
		int height;
		private ControlBounds layout;
		private boolean cropped;

		/**
		 * Example: a 1280x720 landscape surface with stretchToFit set gets a 1280x720 video rect,
		 * so cropped is false. A 720x1280 portrait surface uses the layout's "video" rect, and
		 * cropped is true whenever that rect is smaller than the surface.
		 */
		public void updateVideoRect() {
			if (width == 0 || height == 0) {
				return;
			}
			videoRects = layout.computeRects(width, height,
					keyboardOpen);
			Rect videoRect;
			if (width < height
					|| !preferences.getBoolean("stretchToFit", false)) {
				// In portrait mode use correct ratio, even if there is a big
				// gap.
				videoRect = videoRects.remove("video");
			} else {
				// In landscape mode, use the whole screen even if ratio is
				// incorrect.
				videoRect = new Rect(0, 0, width, height);
			}
			// whether the video leaves part of the surface uncovered
			cropped = videoRect.width() < width
					|| videoRect.height() < height;
			// The new surface size, the render rectangle and the keypad layout are applied on the
			// emulator thread, which is the thread that uses the renderer.
			emulatorThread.runOnEmulatorThread(new Runnable() {
				@Override
				public void run() {
					renderer.setSurfaceSize(width, height);
					emulatorThread.updateRenderRect(renderer, videoRect);
					if (virtualKeypad != null) {
						virtualKeypad.updateLayout(
								renderer, videoRects);
					}
				}
			});
			videoRects = null;
		}

		/**
		 * Called from the emulator thread for each frame. The game image is drawn first and the
		 * keypad second, so the keypad stays on top, and the buffers are swapped last.
		 */
		@Override
		public void throttle() {
			renderer.setCropped(cropped);
			emulatorThread.drawFrame(renderer);
			if (virtualKeypad != null) {
				virtualKeypad.draw(renderer);
			}
			renderer.swapBuffers();
		}

		/**
		 * The new size is recorded only while a renderer exists.
		 */
		@Override
		public void surfaceChanged(final SurfaceHolder holder,
				final int format, final int width, final int height) {
			if (renderer != null) {
				this.width = width;
				this.height = height;
				updateVideoRect();
			}
		}

		/**
		 * The layout is built on the UI thread. Creating the renderer, attaching the render target
		 * and hooking up the keypad are queued on the emulator thread. If createRenderer throws,
		 * the renderer stays null and nothing is attached.
		 */
		@Override
		public void surfaceCreated(final SurfaceHolder holder) {
			layout = createLayout();
			// The holder is kept in a field only so the queued runnable can reach it; it is
			// cleared again right after the runnable is posted.
			this.holder = holder;
			emulatorThread.runOnEmulatorThread(new Runnable() {
				@Override
				public void run() {
					try {
						renderer = createRenderer(SurfaceCallback.this.holder);
					} catch (final Throwable e) {
						e.printStackTrace();
						return;
					}
					emulatorThread.attachRender(
							createVideoTarget(renderer),
							SurfaceCallback.this);
					if (virtualKeypad != null) {
						virtualKeypad.attachRenderer(renderer);
					}
				}
			});
			this.holder = null;
			// Check the OpenGL renderer only once per process.
			if (!glRendererWarned && renderer instanceof GlRenderer) {
				glRendererWarned = true;
				if (((GlRenderer) renderer).hasKnownIssues()) {
					showWarning(R.string.opengl_renderer_warning);
				}
			}
		}

		/**
		 * Detaching comes before release in the queued runnable, so the emulator stops drawing
		 * into the renderer before it is freed. Clearing the size makes updateVideoRect do nothing
		 * until the next surfaceChanged. releaseEmulator also calls this from onDestroy.
		 */
		@Override
		public void surfaceDestroyed(final SurfaceHolder holder) {
			if (renderer != null) {
				emulatorThread.runOnEmulatorThread(new Runnable() {
					@Override
					public void run() {
						emulatorThread.detachRender(renderer);
						if (virtualKeypad != null) {
							virtualKeypad.detachRenderer(renderer);
						}
						renderer.release();
					}
				});
				renderer = null;
				layout = null;
				width = 0;
				height = 0;
			}
		}
	}

	// ------------------------------------------------------------------------
	private static boolean glRendererWarned;
	/**
	 * These flags make each warning show at most once per process, across all activity instances.
	 */
	private static boolean gyroWarned;
	private static boolean solarWarned;

	/**
	 * Goes up in onCreate and down in onDestroy. It decides whether a new instance closes the
	 * consoles left by an old one, whether onStop saves batteries, and whether onDestroy closes
	 * everything.
	 */
	private static int instanceCount;

	/**
	 * Builds a streaming stereo 16-bit track at the preferred sample rate. It returns null when
	 * the track fails to initialize, and callers treat null as sound off. The volume preference is
	 * scaled from 0–100 down to 0–1, so 75 becomes 0.75.
	 */
	private static AudioTrack createAudioTrack(
			final SharedPreferences preferences) {
		int bufferSize;
		int sampleRateInHz = EmulatorSettings.parseSampleRate(preferences
				.getString("soundFrequency", null));
		bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Use a buffer of at least 8820 bytes.
		if (bufferSize < 8820) {
			bufferSize = 8820;
		}
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
		// A track that did not initialize is released here so its native resources are not held.
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			audioTrack.release();
			return null;
		}
		final float volume = preferences.getInt("soundVolume", 100) / 100f;
		DeviceCapabilities.setVolume(audioTrack, volume);
		return audioTrack;
	}

	/**
	 * The millisecond timestamp keeps repeated screenshots of the same ROM from overwriting each
	 * other.
	 */
	private static File createScreenshotFile(final String romName) {
		return new File(StorageDirs.screenshotDir(), romName + "_"
				+ System.currentTimeMillis() + ".png");
	}

	/**
	 * Maps error codes from Console.loadState to messages. Any other nonzero code, such as -1,
	 * gets the generic message.
	 */
	private static int getSaveErrorStringId(final int resultCode) {
		switch (resultCode) {
		case -4:
			return R.string.savestate_error_rom_mismatch;
		case -3:
			return R.string.savestate_error_version;
		case -5:
			return R.string.savestate_error_use_bios;
		default:
			return R.string.savestate_error;
		}
	}

	/**
	 * Registered only while the Bluetooth server's progress dialog is up. It disables the dialog's
	 * neutral button while the device is discoverable and enables it again when discoverability
	 * ends.
	 */
	private final BroadcastReceiver scanModeReceiver = new BroadcastReceiver() {

		@SuppressLint("InlinedApi")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED
					.equals(action)) {
				final int mode = intent.getIntExtra(
						android.bluetooth.BluetoothAdapter.EXTRA_SCAN_MODE, 0);
				final Button discoverable = progressDialog
						.getButton(DialogInterface.BUTTON_NEUTRAL);
				if (mode == android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					discoverable
							.setText(R.string.discoverable_now);
					discoverable.setEnabled(false);
				} else {
					discoverable.setText(R.string.make_discoverable);
					discoverable.setEnabled(true);
				}
			}
		}
	};

	/**
	 * Active sensor handlers for the current console, keyed by sensor id. updateSensor replaces
	 * entries, and setCurrentConsole stops and clears them all.
	 */
	private final HashMap<String, SensorHandler> sensorHandlers = new HashMap<String, SensorHandler>();

	// List of input devices
	private ArrayList<InputDevice> inputs = new ArrayList<InputDevice>();

	// Built-in input devices
	VirtualKeypad virtualKeypad;
	/**
	 * Created in initInputs and never removed by a preference change, unlike virtualKeypad and
	 * sensorInput.
	 */
	private TouchKeypad touchKeypad;
	/**
	 * Exists only while useSensor names something other than none.
	 */
	private SensorInput sensorInput;

	// Fields
	private final KeyFilter keyFilter = KeyFilter.getInstance();
	/**
	 * Delivers link session messages to handleLinkMessage on the thread that created the activity.
	 * The NFC callback also uses it to post work back to that thread.
	 */
	private final Handler messageHandler = new MessageHandler(this);
	/**
	 * Merges every device's key state with OR, so a button pressed on any device counts. The low
	 * 16 bits are joypad keys sent to the emulator thread. Bits above them are action keys, and
	 * handleInputFlags runs only when one of them changed.
	 */
	private final InputDevice.InputDeviceListener inputListener = new InputDevice.InputDeviceListener() {
		private int lastFlags;

		@Override
		public void onInputChanged() {
			int flags = 0;
			for (final InputDevice input : inputs) {
				flags |= input.getKeyStates();
			}
			// Example: lastFlags 0x0001 and flags 0x20001 give changedFlags 0x20000, so
			// handleInputFlags sees a quick-save press, and setKeys still receives 0x0001.
			final int changedFlags = lastFlags ^ flags;
			lastFlags = flags;
			// Handle non-joypad action keys.
			if ((changedFlags & ~0xFFFF) != 0) {
				handleInputFlags(flags, changedFlags);
			}
			emulatorThread.setKeys(flags & 0xFFFF);
		}
	};

	private SurfaceView surfaceView;
	private final SurfaceCallback surfaceCallback = new SurfaceCallback();
	private SharedPreferences preferences;
	/**
	 * The emulator is suspended around each change so the handlers can swap audio tracks, sensors
	 * and inputs while the emulator thread is not running.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				final SharedPreferences sharedPreferences, final String key) {
			emulatorThread.suspendThread();
			onPreferenceChanged(sharedPreferences, key);
			emulatorThread.resumeThread();
		}
	};

	/**
	 * At most one progress dialog exists, because createProgressDialog dismisses the old one. A
	 * non-null value means a link connection is still pending, and handleLinkMessage uses that to
	 * choose between an error dialog and a toast.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Shared singleton that holds the loaded ROMs, the consoles and currentConsole, and outlives a
	 * single activity instance.
	 */
	final Link link = Link.getInstance();
	private EmulatorThread emulatorThread;
	/**
	 * Saved in the instance state, so fast forward survives recreation.
	 */
	private boolean fastForward;
	/**
	 * True when the fastForwardTrigger preference is "hold": the key then turns fast forward on
	 * when pressed and off when released.
	 */
	private boolean holdFastForward;
	/**
	 * Non-null from the start of a connect or listen attempt until disconnectLink. While set, it
	 * blocks new links, local linking, console switching and fast forward.
	 */
	private LinkManager linkSession;
	/**
	 * Set when locating the peer's ROM failed; onResume then shows LinkRomDialog again.
	 */
	private boolean pendingLinkDialog;
	/**
	 * Hash of the peer's ROM while a matching local file is still being looked for.
	 */
	private String pendingLinkRom;
	/**
	 * Socket opened for an NFC handoff on any free port. After a push it is handed to
	 * showWifiServerDialog and the field is cleared.
	 */
	private ServerSocket wifiServerSocket;
	private NfcHelper nfcHelper;
	/**
	 * Read by the layout when rectangles are computed; updated in onConfigurationChanged.
	 */
	boolean keyboardOpen;
	private boolean initialized;
	/**
	 * The fullscreen state actually applied to the window, compared against the preference so the
	 * window is updated only on a real change.
	 */
	private boolean fullScreen;

	/**
	 * Null when sound is disabled or the track failed to initialize.
	 */
	private AudioTrack audioTrack;

	/**
	 * The speed is 1.0 when fast forward is off, and otherwise the multiplier parsed from
	 * fastForwardSpeed.
	 */
	private void applyFastForwardSpeed() {
		final String speedStr = preferences.getString("fastForwardSpeed", null);
		emulatorThread
				.setSpeed(fastForward ? EmulatorSettings
						.parseSpeedMultiplier(speedStr) : 1.0f);
	}

	/**
	 * Builds the menu each time it opens; the link submenu lists only connection types. Example:
	 * two local consoles and no link show switch console, local link (count below 4) and close
	 * all, but hide remote link, because canStartLink needs exactly one console.
	 */
	@Override
	public void addMenuItems(final OptionsMenu optionsMenu, final int subMenu) {
		if (subMenu == R.id.menu_link_remote) {
			optionsMenu.addItem(R.id.menu_wifi_server,
					R.string.wifi_server);
			optionsMenu.addItem(R.id.menu_wifi_client,
					R.string.wifi_client);
			if (DeviceCapabilities.hasBluetooth()) {
				optionsMenu.addItem(
						R.id.menu_bluetooth_server,
						R.string.bluetooth_server);
				optionsMenu.addItem(
						R.id.menu_bluetooth_client,
						R.string.bluetooth_client);
			}
			return;
		}
		final int consoleCount = link.getConsoles().size();
		final boolean isConnected = linkSession != null;
		// In a remote link each device drives its own console, so no switch is offered.
		if (consoleCount > 1 && !isConnected) {
			optionsMenu.addItem(R.id.menu_switch_console,
					R.string.switch_console);
		}
		optionsMenu.addItem(R.id.menu_load_state, R.string.load_state);
		optionsMenu.addItem(R.id.menu_save_state, R.string.save_state);
		if (!isConnected) {
			optionsMenu.addItem(
					R.id.menu_fast_forward,
					fastForward ? R.string.no_fast_forward
							: R.string.fast_forward);
		}
		optionsMenu.addItem(R.id.menu_settings, R.string.settings);
		optionsMenu.addItem(R.id.menu_cheats, R.string.cheats);
		if (canStartLink()) {
			optionsMenu.addItem(R.id.menu_link_remote,
					R.string.link_remote);
		}
		if (consoleCount < 4 && !isConnected) {
			optionsMenu.addItem(R.id.menu_link_local,
					R.string.link_local);
		}
		optionsMenu.addItem(R.id.menu_screenshot, R.string.screenshot);
		optionsMenu.addItem(R.id.menu_reset, R.string.reset_game);
		if (isConnected) {
			optionsMenu.addItem(R.id.menu_link_disconnect,
					R.string.link_disconnect);
		}
		optionsMenu.addItem(R.id.menu_close, R.string.close);
		if (consoleCount > 1) {
			optionsMenu.addItem(R.id.menu_close_all,
					R.string.close_all);
		}
	}

	/**
	 * Called with the address chosen in BluetoothDeviceListActivity, under request code 6. If
	 * connecting throws, no session is kept and no dialog is shown.
	 */
	private void connectBluetoothDevice(final String address) {
		if (canStartLink()) {
			linkSession = new LinkManager(
					messageHandler);
			try {
				linkSession.connectBluetooth(address);
			} catch (final IOException e) {
				linkSession = null;
				return;
			}
			progressDialog = createProgressDialog(
					getText(R.string.bluetooth_client),
					getText(R.string.client_connecting));
			progressDialog.show();
		}
	}

	/**
	 * Binds a listening socket with a backlog of 1 to the Wi‑Fi interface address. It returns null
	 * when there is no Wi‑Fi info, when the address is 0, or when both bind attempts fail.
	 */
	private ServerSocket createServerSocket(final int defaultPort) {
		final WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			return null;
		}
		final int ipInt = wifiInfo.getIpAddress();
		if (ipInt == 0) {
			return null;
		}
		InetAddress ipAddress = null;
		try {
			// convert to network order
			ipAddress = InetAddress
					.getByAddress(new byte[] { (byte) ipInt,
							(byte) (ipInt >> 8), (byte) (ipInt >> 16),
							(byte) (ipInt >> 24) });
		} catch (final UnknownHostException e) {
		}
		try {
			return new ServerSocket(defaultPort, 1, ipAddress);
		} catch (final IOException e) {
			// in case the port is in use, let the system pick one
			if (defaultPort != 0) {
				try {
					return new ServerSocket(0, 1, ipAddress);
				} catch (final IOException e2) {
				}
			}
		}
		return null;
	}

	/**
	 * Slot 0 is the quick slot that loadQuickState reads back.
	 */
	private void saveQuickState(final Console console) {
		saveStateSlot(console, 0);
	}

	/**
	 * Captures the current frame through the emulator thread and writes it as a PNG. Any write or
	 * close error returns false.
	 */
	private boolean saveScreenshot(final String fileName) {
		final Bitmap bitmap = emulatorThread.captureScreen();
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(fileName));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			bitmap.recycle();
		} catch (final Exception e) {
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (final Exception e) {
				return false;
			}
		}
		return true;
	}

	private void syncCheats() {
		// Needs a current console; its cheat manager decides whether cheats count as on.
		final CheatManager cheatManager = link.currentConsole
				.getCheatManager();
		final boolean shouldEnable = preferences.getBoolean("enableCheats",
				true);
		// Cheats are rebuilt only when the setting disagrees with the current state, and then
		// every open console is reattached to the cheats of its own ROM.
		if (shouldEnable != cheatManager.hasConsoles()) {
			cheatManager.clearAll();
			for (final Console console : link.getConsoles()) {
				console.getCheatManager().detachConsole(console);
				if (shouldEnable) {
					// re-attach back
					console.getCheatManager().attachConsole(console);
				}
			}
		}
	}

	/**
	 * Create a dialog to pick a console and add another console from it.
	 */
	private Dialog createLoadRomDialog() {
		// Lists the open consoles. Picking one starts a duplicate of that console, which runs the
		// same ROM, and the neutral button picks a different ROM file to load instead.
		final ArrayAdapter<Console> adapter = new ArrayAdapter<Console>(
				this, android.R.layout.select_dialog_item, link.getConsoles());
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.load_rom)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						final Console console = link.getConsoles().get(
								which).duplicate();
						prepareConsole(console);
						setCurrentConsole(console);
						showConsoleNumber(console);
					}
				})
				.setNeutralButton(R.string.another_game,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								startFilePicker(FileTag.LOAD_ROM,
										R.string.load_rom);
							}
						})
				.setNegativeButton(android.R.string.cancel, null).create();

		return dialog;
	}

	/**
	 * Create a dialog where the user picks the console to be controlled.
	 */
	private Dialog createSwitchConsoleDialog() {
		// The current console is preselected, and choosing an entry switches control to it at
		// once.
		final ArrayAdapter<Console> adapter = new ArrayAdapter<Console>(
				this, android.R.layout.select_dialog_singlechoice,
				link.getConsoles());
		return new AlertDialog.Builder(this)
				.setTitle(R.string.switch_console)
				.setSingleChoiceItems(adapter, link.getCurrentIndex(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								final Console console = link.getConsoles()
										.get(which);
								setCurrentConsole(console);
								dialog.dismiss();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/**
	 * The new dialog replaces any old one in progressDialog. It cannot be cancelled, so only its
	 * Cancel button ends it, and that button drops the link session. Callers show the dialog
	 * themselves.
	 */
	private ProgressDialog createProgressDialog(final CharSequence title,
			final CharSequence message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		final ProgressDialog dialog = new ProgressDialog(this);
		progressDialog = dialog;
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						progressDialog = null;
						disconnectLink();
					}
				});
		return dialog;
	}

	/**
	 * Used to open the peer's ROM from a local path. Example: the peer sends hash H, but the local
	 * file with the same name loads as a different hash, so that ROM is unloaded again and null is
	 * returned.
	 */
	private Console openRom(final String romHash, final String romPath) {
		Console console = null;
		final String loadedRomHash = link.loadRom(romPath,
				preferences.getBoolean("autoIPS", true));
		if (loadedRomHash != null) {
			// The file must load under the requested hash. Otherwise it is unloaded again and null
			// is returned, and no console is created.
			if (loadedRomHash.equals(romHash)) {
				console = startConsole(loadedRomHash);
			} else {
				link.unloadRom(loadedRomHash);
			}
		}
		return console;
	}

	/**
	 * Stops and removes any handler for the same id first, so calling this twice replaces the
	 * handler instead of stacking a second one. It returns null when no handler fits the device or
	 * the preferences.
	 */
	private SensorHandler updateSensor(
			final String sensorId, final SharedPreferences prefs) {
		SensorHandler handler = sensorHandlers.remove(sensorId);
		if (handler != null) {
			handler.stop();
			handler = null;
		}
		// Rumble needs both the enableRumble preference and a vibrator that DeviceCapabilities
		// reports as present.
		if ("rumble".equals(sensorId)) {
			if (prefs.getBoolean("enableRumble", true)) {
				final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				if (DeviceCapabilities.hasVibrator(vibrator)) {
					handler = new RumbleHandler(vibrator, emulatorThread);
				}
			}
		} else if ("gyro".equals(sensorId)) {
			// Without a gyroscope, a fallback handler is used and the warning shows once per
			// process.
			final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			if (sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0) {
				handler = new GyroHandler(sensorManager, emulatorThread);
			} else {
				if (!gyroWarned) {
					gyroWarned = true;
					showWarning(R.string.gyro_warning);
				}
				handler = new GyroFallbackHandler(emulatorThread);
			}
		} else if ("tilt".equals(sensorId)) {
			final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// Without an accelerometer no tilt handler is installed, and this warning is not
			// limited to one showing.
			if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
				handler = new TiltHandler(
						sensorManager, getWindowManager(), emulatorThread);
			} else {
				showWarning(R.string.tilt_warning);
			}
		} else if ("solar".equals(sensorId)) {
			// The light sensor is used only when solarEmulation is "light_sensor" and such a
			// sensor exists; every other case gets the fallback handler.
			if ("light_sensor".equals(prefs
					.getString("solarEmulation", null))) {
				final SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				if (sensorManager.getSensorList(Sensor.TYPE_LIGHT).size() > 0) {
					handler = new LightSensorHandler(
							sensorManager, emulatorThread);
				}
			}
			if (handler == null) {
				handler = new SolarFallbackHandler(emulatorThread);
				if (!solarWarned) {
					solarWarned = true;
					showWarning(R.string.solar_warning);
				}
			}
		}
		if (handler != null) {
			sensorHandlers.put(sensorId, handler);
			// A new gyro-sensitive handler takes the current sensitivity, defaulting to 5, so it
			// matches the handlers updated in onPreferenceChanged.
			if (handler instanceof GyroSensitive) {
				((GyroSensitive) handler).setSensitivity(prefs.getInt("gyroSensitivity", 5));
			}
		}
		return handler;
	}

	/**
	 * An unchecked box saves confirmOnClose as false, so both close and reset skip their
	 * confirmation dialogs from then on.
	 */
	void closeAfterConfirm(final boolean confirmOnClose) {
		if (!confirmOnClose) {
			preferences.edit().putBoolean("confirmOnClose", false).commit();
		}
		closeCurrentConsole();
	}

	/**
	 * The tag is request code 4 or 5. When Bluetooth is off, the system prompt is opened and
	 * onActivityResult starts the server or client if the user agrees.
	 */
	@SuppressLint("InlinedApi")
	boolean checkBluetoothEnabled(final int tag) {
		if (DeviceCapabilities.isBluetoothEnabled()) {
			return true;
		}
		final Intent intent = new Intent(
				android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, tag);
		return false;
	}

	private void closeCurrentConsole() {
		// Closing the last console, or this device's own one in a remote link, closes the activity.
		if (link.getConsoles().size() <= 1 || linkSession != null) {
			finish();
		} else {
			final Console closedConsole = link.currentConsole;
			// The current console is cleared before it is removed, so its keys, screen buffer,
			// sound and sensors are released first. The first remaining console then becomes
			// current.
			setCurrentConsole(null);
			link.removeConsole(closedConsole);
			setCurrentConsole(link.getConsoles().get(0));
		}
	}

	/**
	 * Reached from the Wi‑Fi dialog and from an NFC intent. A port outside 1–65535 falls back to
	 * 6374; for example, Uri.getPort returns -1 when the URI has no port.
	 */
	void connectWifiClient(final String ipAddress, final int port) {
		if (canStartLink()) {
			InetAddress address = null;
			// The text must pass AddressValidator before it is resolved. An invalid or
			// unresolvable address shows a toast and starts no session.
			if (AddressValidator.isValid(ipAddress)) {
				try {
					address = InetAddress.getByName(ipAddress);
				} catch (final UnknownHostException e) {
				}
			}
			if (address == null) {
				Toast.makeText(this, R.string.invalid_ip_address,
						Toast.LENGTH_SHORT).show();
				return;
			}
			final int portNumber = port <= 0 || port > 65535 ? 6374 : port;
			linkSession = new LinkManager(
					messageHandler);
			linkSession.connectTcp(address, portNumber);

			progressDialog = createProgressDialog(
					getText(R.string.wifi_client),
					getText(R.string.client_connecting));
			progressDialog.show();
		}
	}

	/**
	 * Closes the NFC handoff socket if this activity still holds it, and drops the NFC helper.
	 */
	private void closeLinkServer() {
		if (wifiServerSocket != null) {
			try {
				wifiServerSocket.close();
			} catch (final IOException e) {
			}
			wifiServerSocket = null;
		}
		nfcHelper = null;
	}

	/**
	 * Create the emulator thread if needed.
	 */
	private void ensureEmulatorThread() {
		// EmulatorService is started together with the thread, and releaseEmulator stops both.
		if (emulatorThread == null) {
			emulatorThread = new EmulatorThread(link);
			startService(new Intent(this, EmulatorService.class));
		}
	}

	private void handleInputFlags(final int flags, final int changedFlags) {
		// Action flags are for one-pressed events.
		final int turnOnFlags = flags & changedFlags;
		if (link.currentConsole != null) {
			// save quick state
			if ((turnOnFlags & 0x20000) != 0) {
				saveQuickState(link.currentConsole);
			}
			// load quick state
			if ((turnOnFlags & 0x10000) != 0) {
				loadQuickState(link.currentConsole);
			}
			// screenshot
			if ((turnOnFlags & 0x80000) != 0) {
				takeScreenshot();
			}
			// menu
			if ((turnOnFlags & 0x100000) != 0) {
				openOptionsMenu();
			}
		}
		// fast forward: toggled on press, or on press and release in hold mode
		final boolean fastForwardPress = holdFastForward ? (changedFlags & 0x40000) != 0
				: (turnOnFlags & 0x40000) != 0;
		// Fast forward is ignored during a link session, so both devices keep the same speed.
		if (fastForwardPress && linkSession == null) {
			setFastForward(!fastForward);
		}
	}

	/**
	 * Create a console for a ROM requested over the link.
	 */
	private Console startConsole(final String romHash) {
		// The server side and the client side pass different values to createConsole. A null
		// console makes handleLinkMessage look for the ROM file on this device instead.
		final Console console = link.createConsole(romHash,
				linkSession.isServerMode() ? 1 : 0);
		if (console != null) {
			console.setAssets(getAssets());
			// Link consoles always get speedHack on and reset without booting the BIOS; a failure
			// to attach the console to the session is ignored.
			console.setBooleanOption("speedHack", true);
			console.reset(false);
			try {
				linkSession.attachConsole(console);
			} catch (final IOException e) {
			}
		}
		return console;
	}

	/**
	 * Exactly one console and no session: the rule that gates every link start and every NFC
	 * request.
	 */
	boolean canStartLink() {
		return link.getConsoles().size() == 1 && linkSession == null;
	}

	/**
	 * Tearing down restores local input and re-syncs cheats, because case 3 of handleLinkMessage
	 * cleared the cheats when the ROM info was sent.
	 */
	void disconnectLink() {
		if (linkSession != null) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			linkSession.disconnect(link);
			linkSession = null;
			emulatorThread.setInput(null);
			pendingLinkRom = null;
			syncCheats();
		}
	}

	/**
	 * Request code 4 reaches here after the user turns Bluetooth on. The neutral button is added
	 * with no listener so it exists, and it gets its real listener only after show, when getButton
	 * can return it.
	 */
	@SuppressLint("InlinedApi")
	void startBluetoothServer() {
		if (canStartLink()) {
			linkSession = new LinkManager(
					messageHandler);
			try {
				linkSession.listenBluetooth();
			} catch (final IOException e) {
				linkSession = null;
				return;
			}
			progressDialog = createProgressDialog(
					getText(R.string.bluetooth_server),
					getText(R.string.server_listening));
			progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getText(R.string.make_discoverable),
					(DialogInterface.OnClickListener) null);

			final IntentFilter filter = new IntentFilter(
					android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			// The receiver is unregistered in the dismiss listener, so it stays registered exactly
			// as long as the dialog.
			registerReceiver(scanModeReceiver, filter);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					unregisterReceiver(scanModeReceiver);
				}
			});
			progressDialog.show();
			final Button discoverable = progressDialog
					.getButton(DialogInterface.BUTTON_NEUTRAL);
			// A View listener set on the button replaces the dialog's own click handling, so
			// asking for discoverability does not close the dialog.
			discoverable.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("InlinedApi")
				@Override
				public void onClick(final View v) {
					final Intent discoverableIntent = new Intent(
							android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					startActivity(discoverableIntent);
				}
			});
		}
	}

	void startBluetoothClient() {
		// The chosen device comes back under request code 6 and goes to connectBluetoothDevice.
		startActivityForResult(new Intent(this,
				BluetoothDeviceListActivity.class), 6);
	}

	void startWifiServer() {
		if (canStartLink()) {
			// Tries the default port first; createServerSocket falls back to a system-chosen port
			// if it is taken.
			final ServerSocket serverSocket = createServerSocket(6374);
			if (serverSocket == null) {
				Toast.makeText(this, R.string.wifi_not_available,
						Toast.LENGTH_SHORT).show();
			} else {
				showWifiServerDialog(serverSocket);
			}
		}
	}

	private void showWifiServerDialog(final ServerSocket serverSocket) {
		linkSession = new LinkManager(
				messageHandler);
		linkSession.listenTcp(serverSocket);
		// The message shows the bound address and the actual port, which differs from the default
		// after a fallback, so the peer knows where to connect.
		progressDialog = createProgressDialog(
				getText(R.string.wifi_server),
				getString(R.string.wifi_server_listening,
						serverSocket.getInetAddress().getHostAddress(),
						serverSocket.getLocalPort()));
		progressDialog.show();
	}

	/**
	 * Ask user to pick a slot to save the state to.
	 */
	private void pickSaveSlot() {
		// SaveSlotsActivity returns the chosen slot in "saveSlot", which onActivityResult passes
		// to saveStateSlot.
		final String romName = link.currentConsole.getRomName();
		final Intent intent = new Intent(this, SaveSlotsActivity.class)
				.putExtra("romName", romName).putExtra("saveMode", true);
		startActivityForResult(intent, FileTag.SAVE_STATE);
	}

	/**
	 * Ask user to pick a slot to load from, if any state exists.
	 */
	private void pickLoadStateSlot() {
		final String romName = link.currentConsole.getRomName();
		if (!SaveSlotsActivity.hasSavedStates(romName)) {
			Toast.makeText(this,
					R.string.savestate_not_avail, Toast.LENGTH_SHORT).show();
			return;
		}
		final Intent intent = new Intent(this, SaveSlotsActivity.class)
				.putExtra("romName", romName);
		startActivityForResult(intent, FileTag.LOAD_STATE);
	}

	/**
	 * Outside a link, bootBios decides whether the reset boots the BIOS. In a link the BIOS is
	 * skipped and the peer is told to reset; a failure to send is ignored.
	 */
	void resetGame() {
		if (linkSession == null) {
			link.currentConsole.reset(preferences
					.getBoolean("bootBios", false));
		} else {
			link.currentConsole.reset(false);
			try {
				linkSession.sendReset();
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Does nothing when the console is already current. The old console loses its keys, screen
	 * buffer and sound, and every sensor handler is stopped. The new console gets sound only if a
	 * track exists, the track is flushed to drop old samples, and one handler is created for each
	 * sensor it lists. Passing null only releases the old console.
	 */
	void setCurrentConsole(final Console newConsole) {
		if (link.currentConsole == newConsole) {
			return;
		}
		if (link.currentConsole != null) {
			// un-prepare old console
			final Console oldConsole = link.currentConsole;
			oldConsole.setKeys(0);
			oldConsole.setScreenBuffer(null);
			oldConsole.enableSound(false);
			for (final SensorHandler handler : sensorHandlers.values()) {
				handler.stop();
			}
			sensorHandlers.clear();
		}
		link.currentConsole = newConsole;
		if (newConsole != null) {
			newConsole.enableSound(audioTrack != null);
			if (audioTrack != null) {
				audioTrack.flush();
			}
			for (final String id : newConsole.sensors) {
				updateSensor(id, preferences);
			}
		}
	}

	private void setAudioTrack(final AudioTrack audioTrack) {
		emulatorThread.setAudioTrack(audioTrack);
		// Volume keys control the music stream only while there is a track to hear.
		setVolumeControlStream(audioTrack != null ? AudioManager.STREAM_MUSIC
				: AudioManager.USE_DEFAULT_STREAM_TYPE);
		if (link.currentConsole != null) {
			link.currentConsole.enableSound(audioTrack != null);
		}
	}

	private void setFastForward(final boolean request) {
		fastForward = request;
		// The speed is changed while the thread is suspended, so the emulator never runs with a
		// half-applied speed.
		emulatorThread.suspendThread();
		applyFastForwardSpeed();
		emulatorThread.resumeThread();
	}

	private void showConsoleNumber(final Console console) {
		final int consoleIndex = link.getConsoles().indexOf(console);
		// Only the second and later consoles get a toast; index 2 shows the number 3.
		if (consoleIndex > 0) {
			Toast.makeText(
					this,
					getString(R.string.console_number, consoleIndex + 1),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showDialog(final DialogFragment dialog) {
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * The dialog is shown at once and returned already showing.
	 */
	private Dialog showWarning(final int messageId) {
		return new AlertDialog.Builder(this)
				.setTitle(android.R.string.dialog_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(messageId)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private void takeScreenshot() {
		final File screenshotFile = createScreenshotFile(link.currentConsole
				.getRomName());
		if (saveScreenshot(screenshotFile.getAbsolutePath())) {
			// After a successful save, the media scanner is told about the file so galleries can
			// list it.
			final Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(screenshotFile));
			sendBroadcast(intent);
		}
	}

	private void loadQuickState(final Console console) {
		loadStateSlot(console, 0);
	}

	private void loadStateSlot(final Console console, final int slot) {
		final File saveFile = SaveSlotsActivity.getSlotFile(
				console.getRomName(), slot);
		// A missing slot file is ignored without a message, such as autosave slot 10 before any
		// autosave exists.
		if (saveFile.exists()) {
			loadStateFile(console, saveFile);
		}
	}

	private void loadStateFile(final Console console, final File stateFile) {
		// The state is loaded while the thread is suspended. On success during a link, the
		// resulting state is sent to the peer so both sides match, and queued audio is flushed.
		emulatorThread.suspendThread();
		final int error = console.loadState(stateFile.getAbsolutePath());
		if (error == 0) {
			if (linkSession != null) {
				try {
					linkSession.loadState(console
							.saveStateToMemory());
				} catch (final IOException e) {
					// Ignored
				}
			}
			if (audioTrack != null) {
				audioTrack.flush();
			}
		} else {
			final int errorStringId = getSaveErrorStringId(error);
			// LoadRomTask loads the autosave off the UI thread, so the toast is run on it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(EmulatorActivity.this, errorStringId, Toast.LENGTH_LONG).show();
				}
			});
		}
		emulatorThread.resumeThread();
	}

	/**
	 * Called from LoadRomTask's background thread and from the local-link dialog; the reset boots
	 * the BIOS when bootBios is set.
	 */
	void prepareConsole(final Console console) {
		configureConsole(console);
		console.reset(preferences.getBoolean("bootBios", false));
	}

	private void configureConsole(final Console console) {
		console.setAssets(getAssets());
		final SharedPreferences prefs = preferences;
		if (prefs.getBoolean("enableCheats", true)) {
			console.getCheatManager().attachConsole(console);
		}
		console.setOption("cpuCore", prefs.getString("cpuCore", "auto"));
		console.setOption("forceSaveType", prefs.getString("saveType", "auto"));
		// The stored preference is shifted by 8 before it reaches the console; for example, the
		// default 2 becomes the option 10.
		console.setIntOption("smcCheck", prefs.getInt("smcCheck", 2) + 8);
		console.setBooleanOption("speedHack", prefs.getBoolean("speedHack", true));
		console.setBooleanOption("enableMosaic", prefs.getBoolean("enableMosaic", true));
	}

	void startFilePicker(final int tag, final int titleId) {
		final Intent intent = new Intent(this, FileBrowserActivity.class)
				.putExtra("title", getString(titleId)).putExtra("filters",
						getResources().getStringArray(R.array.gba_rom_filters));
		// The picker opens at the current ROM's file, so it needs a current console.
		intent.setData(Uri.fromFile(link.currentConsole.getRomFile()));
		startActivityForResult(intent, tag);
	}

	/**
	 * Called after the game or a state has been saved.
	 */
	void onGameSaved() {
	}

	/**
	 * Each key is handled on its own, and applyPreferences replays a subset of them at startup.
	 * Keys not listed here, such as autoSave or bootBios, are read from preferences where they are
	 * used.
	 */
	void onPreferenceChanged(final SharedPreferences preferences,
			final String key) {
		if ("maxFrameSkips".equals(key)) {
			emulatorThread.setFrameSkip(preferences.getInt(key, 2));
		} else if ("enableSound".equals(key)) {
			final boolean enableSound = preferences.getBoolean(key, true);
			// Turning sound on creates a track, turning it off releases one, and setAudioTrack
			// passes the result to the emulator thread either way.
			if (enableSound && audioTrack == null) {
				audioTrack = createAudioTrack(preferences);
			} else if (!enableSound && audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
			setAudioTrack(audioTrack);
		} else if ("soundVolume".equals(key)) {
			if (audioTrack != null) {
				final float volume = preferences.getInt("soundVolume", 100) / 100f;
				DeviceCapabilities.setVolume(audioTrack, volume);
			}
		} else if ("soundFrequency".equals(key)) {
			// A new sample rate needs a new track, but only while sound is enabled.
			if (preferences.getBoolean("enableSound", true)) {
				if (audioTrack != null) {
					audioTrack.release();
				}
				audioTrack = createAudioTrack(preferences);
				setAudioTrack(audioTrack);
			}
		} else if ("useSensor".equals(key)) {
			final String sensorName = preferences.getString(key, null);
			if (sensorName != null && !sensorName.equals("none")) {
				if (sensorInput == null) {
					sensorInput = new SensorInput(
							this);
					addInput(sensorInput);
				}
			} else {
				if (sensorInput != null) {
					removeInput(sensorInput);
					sensorInput = null;
				}
			}
		} else if ("enableVKeypad".equals(key)) {
			// Turning the virtual keypad off removes and releases it; turning it on creates a new
			// one on the same surface.
			if (!preferences.getBoolean(key, true)) {
				if (virtualKeypad != null) {
					removeInput(virtualKeypad);
					virtualKeypad = null;
				}
			} else {
				if (virtualKeypad == null) {
					virtualKeypad = new VirtualKeypad(
							surfaceView);
					addInput(virtualKeypad);
				}
			}
		} else if ("enableRumble".equals(key)) {
			// Needs a current console. The handler is rebuilt only when that console uses the
			// sensor.
			if (link.currentConsole.sensors.contains("rumble")) {
				updateSensor("rumble", preferences);
			}
		} else if ("gyroSensitivity".equals(key)) {
			for (final SensorHandler handler : sensorHandlers.values()) {
				if (handler instanceof GyroSensitive) {
					((GyroSensitive) handler).setSensitivity(preferences.getInt(key,
							5));
				}
			}
		} else if ("solarEmulation".equals(key)) {
			if (link.currentConsole.sensors.contains("solar")) {
				updateSensor("solar", preferences);
			}
		} else if ("fullScreenMode".equals(key)) {
			final boolean fullscreen = preferences.getBoolean(key, true);
			if (fullScreen != fullscreen) {
				fullScreen = fullscreen;
				final WindowManager.LayoutParams attrs = getWindow()
						.getAttributes();
				// The window flag is set or cleared on the current attributes and written back.
				if (fullscreen) {
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				} else {
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				}
				getWindow().setAttributes(attrs);
			}
		} else if ("screenOrientation".equals(key)
				|| "lockScreenOrientation".equals(key)) {
			setRequestedOrientation(computeOrientation(preferences));
		} else if ("enableCheats".equals(key)) {
			// Cheats are left alone during a link, because sending ROM info clears them.
			if (linkSession == null) {
				syncCheats();
			}
		} else if ("fastForwardSpeed".equals(key)) {
			if (fastForward) {
				applyFastForwardSpeed();
			}
		} else if ("fastForwardTrigger".equals(key)) {
			final String value = preferences.getString(key, null);
			holdFastForward = "hold".equals(value);
			// Switching to hold mode turns off an active fast forward, because no held key would
			// ever release it.
			if (holdFastForward && fastForward) {
				setFastForward(false);
			}
		}
	}

	@SuppressLint("InlinedApi")
	private int computeOrientation(final SharedPreferences preferences) {
		final int pref = EmulatorSettings.parseOrientation(preferences
				.getString("screenOrientation", "sensor"));
		switch (pref) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			return pref;
		}
		boolean hasGyro = false;
		for (final SensorHandler handler : sensorHandlers.values()) {
			if (handler instanceof GyroSensitive) {
				hasGyro = true;
				break;
			}
		}
		if (!hasGyro || !preferences.getBoolean("lockScreenOrientation", false)) {
			return pref;
		}
		// lock to the orientation the device currently has
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// Example: landscape with display rotation 270 gives reverse landscape on Gingerbread
			// and later, and plain landscape before that.
			switch (getWindowManager().getDefaultDisplay().getOrientation()) {
			case Surface.ROTATION_180:
			case Surface.ROTATION_270:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
			}
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case Configuration.ORIENTATION_PORTRAIT:
			switch (getWindowManager().getDefaultDisplay().getOrientation()) {
			case Surface.ROTATION_180:
			case Surface.ROTATION_270:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
			}
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		default:
			return pref;
		}
	}

	/**
	 * Runs on the handler's thread with the emulator suspended for the whole switch. Case 3 sends
	 * this side's ROM hash and file name, and case 4 receives the peer's pair.
	 */
	void handleLinkMessage(final Message msg) {
		if (linkSession == null) {
			// received messages after disconnect, ignore
			return;
		}
		emulatorThread.suspendThread();
		switch (msg.what) {
		case 1: // link established
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			onLinkReady();
			break;
		case 2: // connection failed or lost
			if (progressDialog != null) {
				// arg1 carries the error code; createLinkErrorDialog maps 2 and 3 to specific
				// messages and any other code to a generic one.
				createLinkErrorDialog(msg.arg1).show();
			} else {
				Toast.makeText(EmulatorActivity.this,
						R.string.link_disconnected, Toast.LENGTH_SHORT)
						.show();
			}
			disconnectLink();
			break;
		case 3: {
			// Send rom info, need to include both code and name
			final Console console = link.currentConsole;
			final CheatManager cheatManager = console.getCheatManager();
			cheatManager.clearAll();
			try {
				linkSession.sendStrings(console.getRomHash(), console
						.getRomFile().getName());
			} catch (final IOException e) {
			}
			break;
		}
		case 5: // send the current state
			try {
				linkSession.loadState(link.currentConsole
						.saveStateToMemory());
			} catch (final IOException e) {
			}
			break;
		case 4: {
			// rom hash and file name of the other side
			final String[] info = (String[]) msg.obj;
			// First tries a ROM already loaded under that hash. If there is none, it tries a file
			// with the peer's file name in the current ROM's folder. If that also fails, the hash
			// is kept and the user is asked to find the file.
			Console console = startConsole(info[0]);
			if (console == null) {
				// look for a file of that name next to the current ROM
				final File peerRomFile = new File(link.currentConsole.getRomFile()
						.getParentFile(), new File(info[1]).getName());
				console = openRom(info[0], peerRomFile.getAbsolutePath());
				if (console == null) {
					pendingLinkRom = info[0];
					showDialog(new LinkRomDialog());
				}
			}
			break;
		}
		}
		emulatorThread.resumeThread();
	}

	/**
	 * Link is established: route input through the link session.
	 */
	private void onLinkReady() {
		// From now on keys go through the link session, and fast forward is turned off because it
		// is not allowed in a link.
		emulatorThread.setInput(linkSession);
		if (fastForward) {
			setFastForward(false);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Codes 4 and 5 are the Bluetooth-enable prompts from checkBluetoothEnabled, and 6 is the
		// device picker.
		switch (requestCode) {
		case FileTag.SAVE_STATE:
			if (resultCode == RESULT_OK) {
				saveStateSlot(link.currentConsole, data.getIntExtra("saveSlot",
						0));
			}
			break;
		case FileTag.LOAD_STATE:
			if (resultCode == RESULT_OK) {
				loadStateSlot(link.currentConsole, data.getIntExtra("saveSlot",
						0));
			}
			break;
		case FileTag.LOAD_ROM: {
			if (resultCode == RESULT_OK) {
				// The picked file becomes another local console through LoadRomTask.
				final String romPath = data.getData().getPath();
				new LoadRomTask().execute(new String[] { romPath });
			}
			break;
		}
		case 4:
			if (resultCode == RESULT_OK) {
				startBluetoothServer();
			}
			break;
		case 5:
			if (resultCode == RESULT_OK) {
				startBluetoothClient();
			}
			break;
		case 6: {
			if (resultCode == RESULT_OK) {
				connectBluetoothDevice(data
						.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
			}
			break;
		}
		case EmulatorActivity.FileTag.LOCATE_GAME:
			// A cancelled pick or a file whose hash does not match both set pendingLinkDialog, so
			// onResume asks again.
			if (linkSession != null) {
				// open client's local ROM
				if (resultCode != RESULT_OK
						|| openRom(pendingLinkRom, data.getData()
								.getPath()) == null) {
					// dialog will be shown on resume
					this.pendingLinkDialog = true;
				}
			}
			break;
		}
	}

	private void saveStateSlot(final Console console, final int slot) {
		final File saveFile = SaveSlotsActivity.getSlotFile(
				console.getRomName(), slot);
		saveStateFile(console, saveFile);
	}

	private Dialog createLinkErrorDialog(final int errorCode) {
		int errorMsg;
		switch (errorCode) {
		case 3:
			errorMsg = R.string.link_error_use_bios;
			break;
		case 2:
			errorMsg = R.string.link_error_protocol_incompatible;
			break;
		default:
			errorMsg = R.string.link_error_generic;
			break;
		}
		return new AlertDialog.Builder(this)
				.setTitle(R.string.connect_failed)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(errorMsg)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/**
	 * The state is saved while the thread is suspended. Only on success is a thumbnail written
	 * next to it as "<state>.png" and onGameSaved called; a save error shows no message here.
	 */
	private void saveStateFile(final Console console, final File stateFile) {
		emulatorThread.suspendThread();
		final String statePath = stateFile.getAbsolutePath();
		final int error = console.saveState(statePath);
		if (error == 0) {
			saveScreenshot(statePath + ".png");
			onGameSaved();
		}
		emulatorThread.resumeThread();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is first offered to the keypads; if neither uses it, the options menu opens
			// instead of leaving the activity.
			if ((virtualKeypad != null && virtualKeypad.handleBackKey())
					|| touchKeypad.handleBackKey()) {
				return true;
			}
			openOptionsMenu();
			return true;
		case KeyEvent.KEYCODE_CAMERA:
		// Camera and search keys are consumed so they do not start other apps during play.
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
		// The filter can remap an event or drop it; a dropped event is reported as handled.
		final KeyEvent mappedEvent = keyFilter != null ? keyFilter
				.filter(keyEvent) : keyEvent;
		if (mappedEvent == null) {
			return true;
		}
		return super.dispatchKeyEvent(mappedEvent);
	}

	@Override
	public boolean onTrackballEvent(final MotionEvent event) {
		// Trackball motion is passed to the emulator as analog axes.
		emulatorThread.setAxes(event.getX(),
				event.getY());
		return true;
	}

	@Override
	public void openOptionsMenu() {
		// The emulator is suspended while the menu is shown, and nothing opens when no console is
		// current.
		if (link.currentConsole != null) {
			emulatorThread.suspendThread();
			showDialog(OptionsMenu.newInstance());
		}
	}

	@Override
	public void onMenuItemSelected(final int itemId) {
		switch (itemId) {
		case R.id.menu_close:
			if (preferences.getBoolean("confirmOnClose", true)) {
				showDialog(new CloseDialog());
			} else {
				closeCurrentConsole();
			}
			break;
		case R.id.menu_close_all:
			showDialog(new CloseAllDialog());
			break;
		case R.id.menu_reset:
			// Reset confirmation shares the confirmOnClose preference with close.
			if (preferences.getBoolean("confirmOnClose", true)) {
				showDialog(new ResetDialog());
			} else {
				resetGame();
			}
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, EmulatorSettings.class));
			break;
		case R.id.menu_link_remote:
			showDialog(OptionsMenu.newSubMenu(R.id.menu_link_remote));
			break;
		case R.id.menu_link_local:
			createLoadRomDialog().show();
			break;
		case R.id.menu_link_disconnect:
			disconnectLink();
			break;
		case R.id.menu_wifi_server:
			startWifiServer();
			break;
		case R.id.menu_wifi_client:
			showDialog(new EmulatorActivity.WifiClientDialog());
			break;
		case R.id.menu_bluetooth_server:
			if (checkBluetoothEnabled(4)) {
				startBluetoothServer();
			}
			break;
		case R.id.menu_bluetooth_client:
			if (checkBluetoothEnabled(5)) {
				startBluetoothClient();
			}
			break;
		case R.id.menu_fast_forward:
			setFastForward(!fastForward);
			break;
		case R.id.menu_save_state:
			pickSaveSlot();
			break;
		case R.id.menu_load_state:
			pickLoadStateSlot();
			break;
		case R.id.menu_screenshot:
			takeScreenshot();
			break;
		case R.id.menu_switch_console:
			createSwitchConsoleDialog().show();
			break;
		case R.id.menu_cheats:
			startActivity(new Intent(this, CheatsActivity.class));
			break;
		}
	}

	@Override
	public void onDialogDismissed() {
		// Called when the options menu or the sync dialog closes. With no current console this is
		// the first launch, so the BIOS is loaded (null when useBios is off) and then the ROM from
		// the launch intent; a BIOS failure only shows a toast.
		if (link.currentConsole != null) {
			initOnce();
		} else {
			String biosFile = null;
			if (preferences.getBoolean("useBios", false)) {
				biosFile = preferences.getString("biosFile", null);
			}
			if (!link.loadBios(biosFile)) {
				Toast.makeText(this, R.string.load_bios_failed,
						Toast.LENGTH_LONG).show();
			}
			final String romPath = getIntent().getData().getPath();
			new LoadRomTask().execute(new String[] { romPath });
		}
	}

	private void initOnce() {
		if (!initialized) {
			// Runs once per instance after the first console is ready. The failure toast is posted
			// through surfaceView so it runs on the view's thread whichever thread reports the
			// save.
			Console.setGameSaveListener(new Console.GameSaveListener() {
				@Override
				public void onGameSaved(final boolean success) {
					if (!success) {
						surfaceView.post(new Runnable() {
							@Override
							public void run() {
								Toast
										.makeText(EmulatorActivity.this,
												R.string.game_save_failed,
												Toast.LENGTH_LONG).show();
							}
						});
					} else {
						EmulatorActivity.this.onGameSaved();
					}
				}
			});
			applyPreferences();
			initNfc();
			initialized = true;
		}
	}

	private void initInputs(final SharedPreferences prefs) {
		// The touch keypad is always added, while the other devices depend on preferences.
		touchKeypad = new TouchKeypad(surfaceView);
		addInput(touchKeypad);
		if (prefs.getBoolean("enableVKeypad", true)) {
			virtualKeypad = new VirtualKeypad(surfaceView);
			addInput(virtualKeypad);
		}
		final String sensorName = prefs.getString("useSensor", "none");
		if (!"none".equals(sensorName)) {
			sensorInput = new SensorInput(this);
			addInput(sensorInput);
		}
		// Any Throwable from the MOGA constructor is caught and logged, so the activity still
		// starts without that controller.
		try {
			addInput(new MogaController(this));
		} catch (final Throwable e) {
			Log.d("myboy", "Cannot create MOGA controller: " + e.getMessage());
		}
	}

	private void addInput(final InputDevice inputDevice) {
		// Every device reports through the shared listener, which merges all of their states.
		inputDevice.setListener(inputListener);
		inputs.add(inputDevice);
	}

	private void removeInput(final InputDevice inputDevice) {
		// The device is released before it leaves the list, so it stops reporting.
		inputDevice.release();
		inputs.remove(inputDevice);
	}

	private void applyPreferences() {
		// Replays only these keys through onPreferenceChanged; immersive mode needs both full
		// screen and fullScreenImmersive.
		final String[] keys = new String[] {
				"maxFrameSkips", "fullScreenMode",
				"screenOrientation", "enableSound", "fastForwardTrigger"
		};
		for (final String key : keys) {
			onPreferenceChanged(preferences, key);
		}
		DeviceCapabilities.setImmersive(surfaceView, fullScreen
				&& preferences.getBoolean("fullScreenImmersive",
						false));
	}

	VideoRenderer createRenderer(final SurfaceHolder holder) {
		// Called on the emulator thread from surfaceCreated; enableGl selects the GL renderer.
		if (preferences.getBoolean("enableGl", true)) {
			return new GlRenderer(holder);
		} else {
			return new SoftwareRenderer(holder);
		}
	}

	ControlBounds createLayout() {
		final LayoutLoader loader = new LayoutLoader(this);
		// The layout profile name is read from preferences each time a surface is created.
		final String layoutName = LayoutsActivity.getProfile(preferences);
		return new NamedLayout(layoutName, loader);
	}

	VideoRenderer.RenderTarget createVideoTarget(final VideoRenderer renderer) {
		// A shader is loaded only when the renderer supports shader passes and a shader other than
		// none is chosen. A failed package-context lookup is printed and leaves the target without
		// a shader.
		final VideoRenderer.RenderTarget videoTarget = renderer.createTarget(240, 160,
				preferences.getBoolean("linearFiltering", false));

		final ShaderPass shaderPass = renderer.getShaderPass();
		if (shaderPass != null) {
			final String shaderId = preferences.getString("shader", "none");
			if (!"none".equals(shaderId)) {
				try {
					final Context packageContext = createPackageContext(
							getPackageName(), 0);
					shaderPass.loadShader(videoTarget, MyConfigUtils.getShaderAssetPath(shaderId), packageContext.getAssets());
				} catch (final PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return videoTarget;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final boolean keyboardOpen = DeviceCapabilities.isKeyboardOpen(newConfig);
		// The layout is recomputed only when the keyboard flag actually flips.
		if (this.keyboardOpen != keyboardOpen) {
			this.keyboardOpen = keyboardOpen;
			surfaceCallback.updateVideoRect();
		}
	}

	private void initNfc() {
		// createRequest shares a gbalink URI with this device's Wi‑Fi address and the port of a
		// lazily opened socket, but only when a link could start. onPushComplete then shows the
		// server dialog on the handler's thread and gives that socket to the session by clearing
		// the field, so closeLinkServer does not close it.
		nfcHelper = DeviceCapabilities.createNfcHelper(this);
		if (nfcHelper != null) {
			final NfcHelper.NfcCallback nfcCallback = new NfcHelper.NfcCallback() {
				@Override
				public NfcHelper.NfcRequest createRequest() {
					if (canStartLink()) {
						if (wifiServerSocket == null) {
							wifiServerSocket = createServerSocket(0);
						}
						if (wifiServerSocket != null) {
							final NfcHelper.NfcRequest request = nfcHelper.newRequest();
							final String url = "gbalink://"
									+ wifiServerSocket.getInetAddress().getHostAddress()
									+ ":"
									+ wifiServerSocket.getLocalPort();
							request.addUri(Uri.parse(url));
							request.addPackage("com.zalvevik.gba");
							request.addPackage("com.zalvevik.gbafree");
							return request;
						}
					}
					return null;
				}

				@Override
				public void onPushComplete() {
					messageHandler.post(new Runnable() {
						@Override
						public void run() {
							if (canStartLink()) {
								emulatorThread.suspendThread();
								showWifiServerDialog(wifiServerSocket);
								emulatorThread.resumeThread();
								wifiServerSocket = null;
							}
						}
					});
				}
			};
			nfcHelper.setCallback(nfcCallback, this);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Only a VIEW intent with data can start a session; anything else finishes at once.
		instanceCount++;
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		if (!Intent.ACTION_VIEW.equals(intent.getAction())
				|| intent.getData() == null) {
			finish();
			return;
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences prefs = preferences;
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

		// A second instance takes over from the old one: battery saves are flushed and every
		// console left behind is closed.
		if (link.currentConsole != null && instanceCount > 1) {
			for (final Console console : link.getConsoles()) {
				console.saveBattery();
			}
			link.currentConsole = null;
			link.closeAll();
		}

		// The emulator thread must exist before the surface callback is registered, because that
		// callback and applyPreferences both use it.
		ensureEmulatorThread();
		if (savedInstanceState != null) {
			fastForward = savedInstanceState.getBoolean(
					"inFastForward", false);
			applyFastForwardSpeed();
		}
		keyboardOpen = DeviceCapabilities.isKeyboardOpen(getResources()
				.getConfiguration());

		surfaceView = new SurfaceView(this);
		final SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(surfaceCallback);
		surfaceView.setKeepScreenOn(true);
		surfaceView.setFocusableInTouchMode(true);
		surfaceView.requestFocus();
		setContentView(surfaceView);

		initInputs(prefs);
		applyPreferences();

		// When sync on start is enabled, the sync dialog runs first, and its dismissal reaches
		// onDialogDismissed, which loads the ROM.
		if (link.currentConsole == null && prefs.getBoolean("enableSync", false)
				&& prefs.getBoolean("syncOnStart", false)) {
			final SyncDialogFragment dialog = new SyncDialogFragment();
			final Bundle arguments = new Bundle();
			arguments.putBoolean("downloadOnly", true);
			dialog.setArguments(arguments);
			showDialog(dialog);
		} else {
			onDialogDismissed();
		}
	}

	@Override
	protected void onDestroy() {
		// Every input device is released and the link dropped. Consoles are closed only when the
		// activity is finishing and no other instance is alive.
		instanceCount--;
		super.onDestroy();
		for (final InputDevice inputDevice : inputs) {
			inputDevice.release();
		}
		disconnectLink();
		releaseEmulator();
		closeLinkServer();
		if (isFinishing() && instanceCount == 0) {
			setCurrentConsole(null);
			link.closeAll();
		}
		Console.setGameSaveListener(null);
		if (surfaceView != null) {
			surfaceView.getHolder().removeCallback(surfaceCallback);
		}
		if (preferences != null) {
			preferences
					.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		}
	}

	/**
	 * Surface teardown is queued first, so the renderer is detached and released before the thread
	 * shuts down. The service and the audio track are freed after that.
	 */
	private void releaseEmulator() {
		if (surfaceView != null) {
			surfaceCallback.surfaceDestroyed(surfaceView.getHolder());
		}
		if (emulatorThread != null) {
			emulatorThread.shutdown();
			emulatorThread = null;
			stopService(new Intent(this, EmulatorService.class));
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onNewIntent(final Intent intent) {
		// An NFC intent carries the gbalink URI from the first NDEF message, and its host and port
		// go to connectWifiClient. Any other intent with data and an open console replaces every
		// console with the new ROM when its path differs from the current one.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			final Parcelable[] rawMsgs = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			final Uri uri = nfcHelper.parseMessage(rawMsgs[0]).getUri(0);
			if (uri != null) {
				connectWifiClient(uri.getHost(), uri.getPort());
			}
		} else if (intent.getData() != null && link.currentConsole != null) {
			// load the new file if it differs from the current one
			final File oldRomFile = new File(getIntent().getData().getPath());
			final File newRomFile = new File(intent.getData().getPath());
			if (newRomFile.compareTo(oldRomFile) != 0) {
				setCurrentConsole(null);
				link.closeAll();
				setIntent(intent);
				new LoadRomTask().execute(new String[] { newRomFile.getAbsolutePath() });
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both the emulator and every input device are paused together.
		emulatorThread.pause();
		for (final InputDevice input : inputs) {
			input.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (final InputDevice input : inputs) {
			input.onResume();
		}
		if (pendingLinkDialog) {
			pendingLinkDialog = false;
			showDialog(new LinkRomDialog());
		}
		// The emulator resumes here only when the window has focus; otherwise onWindowFocusChanged
		// resumes it later.
		if (hasWindowFocus()) {
			emulatorThread.resume();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("inFastForward", fastForward);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Devices reload their preferences on every start, so changes made in the settings screen
		// take effect.
		for (final InputDevice input : inputs) {
			input.loadPreferences(preferences);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Batteries are saved only when this is the only instance. Autosave to slot 10 runs only
		// with a single console, matching LoadRomTask, which restores slot 10 only for the first
		// console.
		if (instanceCount == 1) {
			for (final Console console : link.getConsoles()) {
				console.saveBattery();
			}
		}
		if (link.currentConsole != null && link.getConsoles().size() == 1) {
			if (preferences.getBoolean("autoSave", false)) {
				saveStateSlot(link.currentConsole, 10);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Keep immersive
		if (hasFocus) {
			DeviceCapabilities.setImmersive(surfaceView, fullScreen
					&& preferences.getBoolean("fullScreenImmersive",
							false));
		}
		if (emulatorThread != null) {
			if (hasFocus) {
				emulatorThread.resume();
			} else {
				emulatorThread.pause();
			}
		}
	}
}
