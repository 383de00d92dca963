/*
 * Robolectric tests across the app's screens. They cover StarterActivity with and without a
 * bundled ROM asset and with a refused permission, MainActivity picking a ROM through
 * FileBrowserActivity, and a running game's drawing, pause on lost focus, touch, key and trackball
 * input and sound. They also cover a file that is no ROM, the options menu items, and Link
 * applying an IPS patch. Games run through GameHarness with the software renderer, and the assets
 * for the bundled case come from a zip built in the test.
 */
package com.zalvevik.gba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.zalvevik.gba.settings.EmulatorSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/** StarterActivity as packaged with a config asset naming a ROM asset. */
	public static class BundledStarter extends StarterActivity {
		/**
		 * The zip that the next starter's assets come from; the test sets it before any
		 * BundledStarter is built.
		 */
		static File apk;

		@Override
		public AssetManager getAssets() {
			try {
				// AssetManager offers no public constructor or addAssetPath in the SDK, so
				// reflection makes one over the zip; any failure becomes an IllegalStateException.
				final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
				AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
				return assets;
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static File game() throws Exception {
		return TestRoms.write("game.gba", TestRoms.rom("TEST", "ABCE"));
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void starterPlaysBundledRomOnceCopiedElseOpensMainScreen() throws Exception {
		BundledStarter.apk = File.createTempFile("app", ".apk");
		// Entries sit under assets/ as in an APK, so addAssetPath finds them as assets.
		final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(BundledStarter.apk));
		zip.putNextEntry(new ZipEntry("assets/inner_rom_file_config.ini"));
		// A comment line, then asset_name and display_name; the asset is expected to be copied
		// under the display name.
		zip.write("# bundled\nasset_name=bundled.bin\ndisplay_name=Bundled.gba\n".getBytes());
		zip.putNextEntry(new ZipEntry("assets/bundled.bin"));
		zip.write(TestRoms.rom("BUNDLED", "BUNE"));
		zip.close();
		// Granted so the starter goes straight on instead of asking for it.
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		StarterActivity starter = Robolectric.setupActivity(BundledStarter.class);
		final Intent play = shadowOf(starter).getNextStartedActivity();
		assertEquals(EmulatorActivity.class.getName(), play.getComponent().getClassName());
		final File copy = new File(play.getData().getPath());
		assertEquals(new File(app.getCacheDir(), "Bundled.gba"), copy);
		// The copy's size shows that all of the asset was written.
		assertEquals(0x200, copy.length());
		// An old timestamp marks the copy; a second start must reuse it without writing, so the
		// timestamp stays 1000, and the starter finishes after launching the game.
		copy.setLastModified(1000);
		starter = Robolectric.setupActivity(BundledStarter.class);
		assertEquals(copy.getPath(), shadowOf(starter).getNextStartedActivity().getData().getPath());
		assertEquals(1000, copy.lastModified());
		assertTrue(starter.isFinishing());
		// With the copy gone, a third start is expected to copy the asset again to the same path.
		copy.delete(); // cache cleared
		starter = Robolectric.setupActivity(BundledStarter.class);
		assertEquals(copy.getPath(), shadowOf(starter).getNextStartedActivity().getData().getPath());

		// The plain StarterActivity has no config asset, so it opens the main screen.
		starter = Robolectric.setupActivity(StarterActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedPermissionClosesStarter() {
		final StarterActivity starter = Robolectric.setupActivity(StarterActivity.class);
		// -1 is PackageManager.PERMISSION_DENIED; the starter is expected to finish.
		starter.onRequestPermissionsResult(1, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
				new int[] { -1 });
		assertTrue(starter.isFinishing());
		// The permission request is the one started activity; the denial starts nothing more.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(starter).getNextStartedActivity().getAction());
		assertNull(shadowOf(starter).getNextStartedActivity());
	}

	@Test
	public void mainScreenPicksRomInBrowserAndPlaysIt() throws Exception {
		final File rom = game();
		// A text file and a folder beside the ROM: the browser is expected to list the folder with
		// a trailing slash and hide the text file.
		new File(rom.getParentFile(), "notes.txt").createNewFile();
		new File(rom.getParentFile(), "roms").mkdir();
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The first child of the content view holds the buttons; the first button opens the
		// browser for a result.
		final android.widget.LinearLayout buttons = (android.widget.LinearLayout) ((android.view.ViewGroup) main
				.findViewById(android.R.id.content)).getChildAt(0);
		buttons.getChildAt(0).performClick();
		final Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		final FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < browser.getListAdapter().getCount(); i++) {
			names.add(browser.getListAdapter().getItem(i).toString());
		}
		assertTrue(names.contains("roms/"));
		assertFalse(names.contains("notes.txt"));
		final int index = names.indexOf("game.gba");
		shadowOf(browser.getListView()).performItemClick(index);
		assertTrue(browser.isFinishing());
		final Intent result = shadowOf(browser).getResultIntent();
		// The browser's result goes back to the main screen, which is expected to start the game
		// with ACTION_VIEW on the picked file.
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, result);
		final Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(rom.getPath(), play.getData().getPath());
	}

	@Test
	public void gameRunsWithFocusDrawsSoundsAndTakesInputs() throws Exception {
		final GameHarness game = GameHarness.start(game());
		// Starting the game also starts a service, which is stopped again on close.
		assertNotNull(shadowOf(app).getNextStartedService());
		game.frames(2);
		// the square is white on the ROM's colour, in the middle of the 480x320 surface
		assertEquals(0xFFFFFFFF, game.pixel(240, 160));
		assertNotEquals(0xFFFFFFFF, game.pixel(20, 20));

		game.activity.onWindowFocusChanged(false);
		// Without focus, the core's frame counter must not move over 100 ms.
		final int frame = Link.getInstance().currentConsole.core.getFrame();
		Thread.sleep(100);
		assertEquals(frame, Link.getInstance().currentConsole.core.getFrame());
		game.activity.onWindowFocusChanged(true);

		// touch the right of the on-screen d-pad
		final android.graphics.Rect dpad = new com.zalvevik.gba.layout.LayoutLoader(game.activity)
				.getDefaultLayout(480, 320, false).get("dpad");
		int x = GameHarness.squareX();
		// Two pixels inside the d-pad's right edge, at mid-height, presses right.
		game.surfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dpad.right - 2,
				dpad.centerY(), 0));
		game.frames(5);
		assertTrue(GameHarness.squareX() > x);
		game.surfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dpad.right - 2,
				dpad.centerY(), 0));
		// the device's keys: A sounds a tone, the console's sound being on with the AudioTrack
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		game.frames(2);
		// A nonzero sample count shows that the console produced sound.
		assertTrue(Link.getInstance().currentConsole.getAudioSamples(new short[8192], 44100) > 0);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		// the trackball holds the d-pad down for some frames
		final int y = GameHarness.squareY();
		// A trackball move of 0.5 on y is expected to raise Y within five frames.
		game.activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0.5f, 0));
		game.frames(5);
		assertTrue(GameHarness.squareY() > y);
		game.close();
		assertEquals(EmulatorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void fileThatIsNoRomIsRefused() throws Exception {
		// Not a ROM: the activity finishes with a toast, and the harness returns before making the
		// surface.
		final GameHarness game = GameHarness.start(TestRoms.write("text.gba", "not a rom".getBytes()));
		assertTrue(game.activity.isFinishing());
		assertEquals(app.getString(com.zalvevik.gba.red.R.string.load_rom_failed), ShadowToast.getTextOfLatestToast());
		game.close();
	}

	/** Opens the options menu with the device's Menu key (default key map) and picks the item with that title. */
	private static void choose(final GameHarness game, final int titleId) {
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Only idles the main looper so the menu dialog is shown.
		GameHarness.waitFor(() -> true);
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		final CharSequence title = game.activity.getText(titleId);
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (title.equals(menu.getListView().getItemAtPosition(i))) {
				shadowOf(menu).clickOnItem(i);
				GameHarness.waitFor(() -> true);
				// Focus is given back after each item so the game keeps running for the next step.
				game.activity.onWindowFocusChanged(true);
				return;
			}
		}
		// Fails the test when no item matches the title.
		fail("no menu item " + title);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHarness.waitFor(() -> true);
	}

	@Test
	public void optionsMenu() throws Exception {
		final GameHarness game = GameHarness.start(game());
		// Counted first, so the check below sees exactly one new game_*.png file.
		final int shots = StorageDirs.screenshotDir().list().length;
		choose(game, com.zalvevik.gba.red.R.string.screenshot);
		assertEquals(shots + 1, StorageDirs.screenshotDir().list((dir, name) -> name.startsWith("game_")
				&& name.endsWith(".png")).length);

		choose(game, com.zalvevik.gba.red.R.string.fast_forward);
		choose(game, com.zalvevik.gba.red.R.string.no_fast_forward);

		// Twenty frames run first, so a frame count below 20 after the reset shows the game
		// restarted.
		game.frames(20);
		choose(game, com.zalvevik.gba.red.R.string.reset_game);
		confirm();
		assertTrue(Link.getInstance().currentConsole.core.getFrame() < 20);

		choose(game, com.zalvevik.gba.red.R.string.settings);
		assertEquals(EmulatorSettings.class.getName(),
				shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());

		// A second console, so Close all has more than one to close.
		Link.getInstance().currentConsole.duplicate();
		choose(game, com.zalvevik.gba.red.R.string.close_all);
		confirm();
		assertTrue(game.activity.isFinishing());
		game.close();

		// A fresh game after the first was closed, to test the single-close dialog.
		final GameHarness again = GameHarness.start(game());
		choose(again, com.zalvevik.gba.red.R.string.close);
		((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(com.zalvevik.gba.red.R.id.confirm_on_close))
				.setChecked(false);
		// Confirming with the box cleared must close the game and store confirmOnClose as false.
		confirm();
		assertTrue(again.activity.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("confirmOnClose", true));
		again.close();
	}

	@Test
	public void linkAppliesIpsPatchBesideRomWhenAsked() throws Exception {
		final File rom = TestRoms.write("patched.gba", TestRoms.rom("OLD", "ABCE"));
		final byte[] patched = TestRoms.rom("NEW", "ABCE");
		final FileOutputStream ips = new FileOutputStream(new File(rom.getParentFile(), "patched.ips"));
		// IPS layout: the PATCH header, records of a 3-byte offset, a 2-byte size and the data,
		// then EOF.
		ips.write("PATCH".getBytes());
		// Writes the three bytes of NEW at 0xA0; the title is expected to read NEW after patching.
		ips.write(new byte[] { 0, 0, (byte) 0xA0, 0, 3, 'N', 'E', 'W' });
		// A size of 0 makes this a run record: a 2-byte count of 1 and one byte, taken from the
		// NEW ROM at 0xBD.
		ips.write(new byte[] { 0, 0, (byte) 0xBD, 0, 0, 0, 1, patched[0xBD] });
		ips.write("EOF".getBytes());
		ips.close();
		final Link link = Link.getInstance();
		// Without the flag the patch is ignored; with it the title changes.
		assertEquals("OLD", link.createConsole(link.loadRom(rom.getPath(), false), -1).core.getRom().title);
		assertEquals("NEW", link.createConsole(link.loadRom(rom.getPath(), true), -1).core.getRom().title);
		// A 100-byte file with patching asked is expected to load as null.
		assertNull(link.loadRom(TestRoms.write("short.gba", new byte[100]).getPath(), true));
		// closeAll ends the consoles this test made.
		link.closeAll();
	}
}
