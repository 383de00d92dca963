/*
 * Checks the ways a game's state is kept and brought back: save slots picked from the menu, save
 * and load controls in a custom layout, the autosave written on leaving and read at the next
 * start, and battery saves per ROM. It also checks that a state from another ROM, another version
 * or another BIOS setup is refused. Most tests start a ROM through GameHarness, move the square
 * with the right key, note its position or a pixel, then compare after the state is restored. The
 * last test works on Link and Console directly, with no activity.
 */
package com.zalvevik.gba;

import static org.junit.Assert.*;
import static com.zalvevik.gba.GameHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalvevik.gba.layout.LayoutLoader;
import com.zalvevik.gba.red.R;
import com.zalvevik.gba.settings.LayoutsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SaveStatesTest {
	private GameHarness game;

	private static File rom() throws Exception {
		return TestRoms.write("game.gba", TestRoms.rom("TEST", "ABCE"));
	}

	/**
	 * Five frames run with right held, then two more after release, before any position is read.
	 */
	private void moveRight() {
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		game.frames(5);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		game.frames(2);
	}

	/** Picks the item in the options menu, which holds the focus meanwhile. */
	private void menu(int item) {
		// The item is found by its text in the menu dialog's items, so the string must be one of
		// the menu's entries.
		game.activity.openOptionsMenu();
		game.activity.onWindowFocusChanged(false);
		waitFor(() -> true);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(game.activity.getText(item)));
	}

	private void pickSlot(int item, int row) {
		menu(item);
		// The menu item starts SaveSlotsActivity for a result; the test builds it from that
		// intent, clicks the row and hands its result code and intent back to the game, then
		// restores focus.
		Intent intent = shadowOf(game.activity).getNextStartedActivityForResult().intent;
		SaveSlotsActivity slots = Robolectric.buildActivity(SaveSlotsActivity.class, intent).setup().get();
		slots.getListView().performItemClick(null, row, row);
		shadowOf(game.activity).receiveResult(intent, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
		game.activity.onWindowFocusChanged(true);
	}

	@Test
	public void slotThreeFromMenuShowsSavedPictureAgain() throws Exception {
		game = start(rom());
		moveRight();
		// The pixel checked sits at twice the square's coordinates; it must stop being white after
		// the square moves on and be white again after loading the slot.
		int x = squareX() * 2, y = squareY() * 2;
		pickSlot(R.string.save_state, 3);
		moveRight();
		assertNotEquals(0xFFFFFFFF, game.pixel(x, y));
		pickSlot(R.string.load_state, 0);
		game.frames(2);
		assertEquals(0xFFFFFFFF, game.pixel(x, y));
		game.close();
	}

	@Test
	public void quickSaveAndLoadFromKeypadControls() throws Exception {
		// The layout for the current profile at 480x320 has a full-screen video control, a save
		// control over x 0 to 40 and a load control over x 40 to 80, both spanning y 0 to 40.
		Files.write(LayoutLoader.getLayoutFile(LayoutsActivity.getProfile(prefs()), 480, 320, false).toPath(),
				("<a><control type='video' bounds='0,0,480,320'/><control type='save' bounds='0,0,40,40'/>"
						+ "<control type='load' bounds='40,0,80,40'/></a>").getBytes());
		game = start(rom());
		moveRight();
		int x = squareX();
		// touch(20) hits save and touch(60) hits load, so the square returns to the x it had
		// before the second move.
		touch(20);
		moveRight();
		touch(60);
		assertEquals(x, squareX());
		game.close();
	}

	private void touch(int x) {
		// A down then an up at y 20, which lies inside both controls' height.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			game.surfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 20, 0));
		}
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void autosaveOnLeavingIsLoadedAtNextStart() throws Exception {
		prefs().edit().putBoolean("autoSave", true).commit();
		game = start(rom());
		moveRight();
		int x = squareX();
		game.close();
		// With the battery save deleted, only the autosave can restore the position at the next
		// start.
		new File(StorageDirs.saveDir(), "game.sav").delete();
		game = start(rom());
		assertEquals(x, squareX());
		game.close();
	}

	@Test
	public void autosaveOfAnotherRomIsRefusedWithMessage() throws Exception {
		prefs().edit().putBoolean("autoSave", true).commit();
		game = start(rom());
		game.close();
		// Same file name but a different title, so the first ROM's autosave must be refused with
		// the mismatch toast.
		game = start(TestRoms.write("game.gba", TestRoms.rom("OTHER", "ABCE")));
		assertEquals(game.activity.getString(R.string.savestate_error_rom_mismatch), ShadowToast.getTextOfLatestToast());
		game.close();
	}

	@Test
	public void batterySaveSurvivesReopeningAndIsWrittenOnlyWhenChanged() throws Exception {
		File rom = rom(), iota = TestRoms.write("iota.gba", TestRoms.rom("IOTA", "ABCE"));
		game = start(rom);
		moveRight();
		int x = squareX();
		// The neutral button of the local link dialog opens a file picker; its result is faked
		// with iota.gba, and the test waits until the second console exists.
		menu(R.string.link_local); // another game, played, then closed from the menu
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> true);
		Intent pick = shadowOf(game.activity).getNextStartedActivityForResult().intent;
		shadowOf(game.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(iota)));
		waitFor(() -> Link.getInstance().getConsoles().size() == 2);
		game.activity.onWindowFocusChanged(true);
		moveRight();
		moveRight();
		int iotaX = squareX();
		prefs().edit().putBoolean("confirmOnClose", false).commit();
		menu(R.string.close);
		// Closing iota's console must write iota.sav at once.
		assertTrue(new File(StorageDirs.saveDir(), "iota.sav").isFile());
		game.close();
		File battery = new File(StorageDirs.saveDir(), "game.sav");
		// A modification time of 0 marks the file: after reopening and closing without moving, the
		// time must still be 0, so an unchanged battery save is not rewritten.
		battery.setLastModified(0);
		game = start(rom);
		game.frames(3);
		assertEquals(x, squareX());
		game.close();
		assertEquals(0, battery.lastModified());
		game = start(iota);
		assertEquals(iotaX, squareX());
		game.close();
	}

	@Test
	public void stateOfAnotherVersionOrMadeThroughBiosIsRefused() throws Exception {
		Link link = Link.getInstance();
		// The state comes from a reset through the BIOS and is loaded into a console made with the
		// BIOS unloaded, which must give -5; changing byte 7 must give -3 instead, the refusal
		// named for another version.
		link.loadBios(TestRoms.write("bios.bin", new byte[0x4000]).getPath());
		String key = link.loadRom(rom().getPath(), false);
		Console withBios = link.createConsole(key, -1);
		withBios.reset(true);
		byte[] state = withBios.saveStateToMemory();
		link.loadBios(null);
		Console console = link.createConsole(key, -1);
		assertEquals(-5, console.loadStateFromMemory(state));
		state[7]++;
		assertEquals(-3, console.loadStateFromMemory(state));
		link.closeAll();
	}
}
