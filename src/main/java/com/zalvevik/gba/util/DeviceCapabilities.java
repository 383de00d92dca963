/*
 * Static helpers that query hardware through Android services and hide API differences behind
 * Build.VERSION.SDK_INT checks, so callers pass the same arguments on every Android version.
 * Missing hardware shows up as false, 0 or null rather than as an exception.
 */
package com.zalvevik.gba.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;

/**
 * What this device has, and the calls that differ between Android versions.
 */
public final class DeviceCapabilities {

	/**
	 * Private, since the class holds only static methods.
	 */
	private DeviceCapabilities() {
	}

	@SuppressWarnings("deprecation")
	public static void setVolume(final AudioTrack track, final float volume) {
		// setVolume exists from Lollipop on; older versions use setStereoVolume with the same gain
		// for both channels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			track.setVolume(volume);
		} else {
			track.setStereoVolume(volume, volume);
		}
	}

	public static boolean hasBluetooth() {
		// getDefaultAdapter returns null on a device without Bluetooth.
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public static boolean isBluetoothEnabled() {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static boolean hasVibrator(final Vibrator vibrator) {
		return vibrator != null && vibrator.hasVibrator();
	}

	/** Hides the status and navigation bars until the user swipes, from Android 4.4 on. */
	public static void setImmersive(final View view, final boolean immersive) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// With immersive false the flags are cleared to 0, which brings the bars back; below
			// KitKat the call does nothing.
			view.setSystemUiVisibility(immersive ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0);
		}
	}

	/** Whether a hardware keyboard is slid out; it picks the "-kbopen" layouts. */
	public static boolean isKeyboardOpen(final Configuration config) {
		// Only HARDKEYBOARDHIDDEN_NO counts as open; the YES and UNDEFINED values both count as
		// closed.
		return config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}

	/** null without NFC. */
	public static NfcHelper createNfcHelper(final Activity activity) {
		final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		return adapter == null ? null : new NfcHelper(adapter);
	}

	/** 2 full (distinct touches), 1 partial, 0 none. */
	public static int getMultitouchSupport(final Context context) {
		final PackageManager pm = context.getPackageManager();
		// Distinct multitouch is tested first, so a device reporting both features gets 2.
		if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
			return 2;
		}
		return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ? 1 : 0;
	}
}
