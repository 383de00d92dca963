/*
 * Drives the app end to end under Robolectric to play the ROM file named by the rom system
 * property and save the screen as a PNG. The ROM is copied to external storage and OpenGL is
 * switched off in the preferences. The test then walks each screen in turn: it grants the
 * permission the starter asks for, opens the file picker from the main screen, picks the copied
 * ROM and hands the result back to the main screen. Finally it starts the emulator, holds right on
 * the D-pad for a while and writes the bitmap to the png property's path.
 */
package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The README's start command: does the host's part, and no more, to play the ROM given with
 * -Drom=... and writes what the screen shows to -Dpng=... (default screen.png).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

	@Test
	public void play() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Without -Drom the default names a file that does not exist, so the copy below fails with
		// that text in its message.
		final File given = new File(System.getProperty("rom", "missing: give -Drom=<file.gba>"));
		// the ROM on the device's storage, where the file browser starts
		final File rom = new File(Environment.getExternalStorageDirectory(), given.getName());
		Files.copy(given.toPath(), rom.toPath());
		// a user turns OpenGL off: the host has none
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableGl", false).commit();

		final StarterActivity starter = Robolectric.setupActivity(StarterActivity.class);
		// Taking the started intent removes it from the shadow's queue, so the call further down
		// gets the activity started after the grant.
		final Intent permission = shadowOf(starter).getNextStartedActivity();
		System.out.println("asked: " + permission.getAction());
		// The shadow grants the permission before the callback runs, so any check the starter
		// makes in it sees it granted.
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		starter.onRequestPermissionsResult(1, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { PackageManager.PERMISSION_GRANTED });

		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(starter).getNextStartedActivity()).setup().get();
		((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		final Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		final FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
		final ListAdapter files = browser.getListAdapter();
		for (int i = 0; i < files.getCount(); i++) {
			// The browser lists folders with a trailing "/", so only a plain file with the copied
			// ROM's name can equal this.
			if (rom.getName().equals(files.getItem(i))) {
				shadowOf(browser.getListView()).performItemClick(i);
			}
		}
		// The reply goes back under the picker's own intent, so the main screen takes it as the
		// answer to that request.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(browser).getResultIntent());

		final GameHarness game = new GameHarness(
				Robolectric.buildActivity(EmulatorActivity.class, shadowOf(main).getNextStartedActivity()), 480, 320);
		System.out.println("playing " + Link.getInstance().currentConsole);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Real time passes, not a set number of frames, so how far the game gets depends on the
		// host's speed.
		Thread.sleep(2000);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		Thread.sleep(1000);
		final File png = new File(System.getProperty("png", "screen.png"));
		final FileOutputStream out = new FileOutputStream(png);
		// Holding the bitmap's lock means code that draws into it under the same lock waits until
		// the PNG is written.
		synchronized (game.screen) {
			game.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		out.close();
		System.out.println("wrote " + png.getAbsolutePath());
		game.close();
	}
}
