/*
 * Robolectric tests of cheats. Most tests start a game on a test ROM through GameHarness, open
 * CheatsActivity from the game's menu, add, edit, toggle or remove cheats through its dialog and
 * menus, then leave and check the running core's square position or the stored cheat file. The
 * last test drives a CheatManager on a console directly, without the activities. Any game started
 * is closed after each test.
 */
package com.zalvevik.gba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalvevik.gba.red.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatsTest {
	private GameHarness game;
	private ActivityController<CheatsActivity> cheats;

	/** A ROM per test: cheat managers stay per ROM name. */
	private ListView open(String rom) throws Exception {
		if (game == null) {
			// The game is started once per test; a second open reuses it and only opens the cheats
			// screen again.
			game = GameHarness.start(TestRoms.write(rom + ".gba", TestRoms.rom("TEST", "ABCE")));
		}
		// The game is paused while the cheats screen is in front; leave resumes it.
		game.controller.pause();
		game.activity.onMenuItemSelected(R.id.menu_cheats);
		// Builds CheatsActivity from the intent that the menu item started, through create, start
		// and resume.
		cheats = Robolectric.buildActivity(CheatsActivity.class, shadowOf(game.activity).getNextStartedActivity()).setup();
		return cheats.get().getListView();
	}

	private void dialog(String name, int type, String codes) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.cheat_name)).setText(name);
		((Spinner) dialog.findViewById(R.id.cheat_type)).setSelection(type);
		((EditText) dialog.findViewById(R.id.cheat_codes)).setText(codes);
		// The positive button submits the dialog's name, type position and codes.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void add(String name, int type, String codes) {
		shadowOf(cheats.get()).clickMenuItem(R.string.cheat_add);
		dialog(name, type, codes);
	}

	private void rowMenu(int id) {
		cheats.get().onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public AdapterContextMenuInfo getMenuInfo() {
				// Position 0 makes the context action apply to the first row.
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		});
	}

	private void leave() {
		// The cheats screen is destroyed and the game resumed and focused before frames are
		// awaited, so the core runs with the new cheats.
		cheats.pause().stop().destroy();
		game.controller.resume();
		game.activity.onWindowFocusChanged(true);
		game.frames(3);
	}

	/**
	 * A raw-type cheat built in memory for the manager test.
	 */
	private static CheatManager.Cheat cheat(boolean enabled, String... codes) {
		CheatManager.Cheat cheat = new CheatManager.Cheat();
		cheat.type = "raw";
		cheat.enabled = enabled;
		cheat.codes = codes;
		return cheat;
	}

	@After
	public void close() {
		if (game != null) {
			game.close();
		}
	}

	@Test
	public void cheatWithTwoCodesIsListedAndPinsSquare() throws Exception {
		ListView list = open("pin");
		// Type 1 with two codes; the asserts expect them to set X to 5 and Y to 7.
		add("Corner", 1, "33000000 0005\n33000001 0007\n");
		assertEquals("Corner", list.getItemAtPosition(0).toString());
		leave();
		assertEquals(5, GameHarness.squareX());
		assertEquals(7, GameHarness.squareY());
	}

	@Test
	public void cheatsSurviveLeavingAndReopening() throws Exception {
		ListView list = open("keep");
		// An empty name; the list then shows the codes instead, as cheatCanBeEdited checks.
		add("", 0, "03000000:05\n03000001:0007");
		add("Off", 1, "33000000 0009");
		// Clicking row 1 turns the second cheat off, which the enabled flags read back below
		// confirm.
		list.performItemClick(null, 1, 1);
		leave();
		// A new manager reads the file for this ROM name, which must equal the running console's
		// list.
		List<CheatManager.Cheat> read = new CheatManager("keep").getCheats();
		assertEquals(Link.getInstance().currentConsole.getCheatManager().getCheats(), read);
		assertTrue(read.get(0).enabled && !read.get(1).enabled);
		// A hand-written file with one empty code element and one valid one; both cheats are
		// expected to load.
		java.io.FileWriter file = new java.io.FileWriter(new File(StorageDirs.cheatDir(), "blank.cht"));
		file.write("<cheats><cheat type=\"raw\"><code/></cheat><cheat type=\"raw\"><code>03000000:05</code></cheat></cheats>");
		file.close();
		assertEquals(2, new CheatManager("blank").getCheats().size());
	}

	@Test
	public void cheatCanBeTurnedOff() throws Exception {
		open("off");
		add("", 0, "03000000:05");
		leave();
		assertEquals(5, GameHarness.squareX());
		// Reopening the same ROM's cheats and clicking row 0 turns the cheat off; with it off, the
		// d-pad can move the square past 5.
		open("off").performItemClick(null, 0, 0);
		leave();
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		game.frames(5);
		assertTrue(GameHarness.squareX() > 5);
	}

	@Test
	public void cheatCanBeEdited() throws Exception {
		ListView list = open("edit");
		add("", 0, "03000000:05");
		rowMenu(R.string.cheat_edit);
		// Edit reuses the add dialog; the new type and codes replace the first row.
		dialog("", 1, "33000000 0009");
		assertEquals("33000000 0009", list.getItemAtPosition(0).toString());
		leave();
		assertEquals(9, GameHarness.squareX());
	}

	@Test
	public void cheatCanBeRemoved() throws Exception {
		open("remove");
		add("", 0, "03000000:05");
		leave();
		ListView list = open("remove");
		rowMenu(R.string.cheat_remove);
		assertEquals(0, list.getAdapter().getCount());
		leave();
		// Removing the last cheat is expected to delete the ROM's cheat file.
		assertFalse(new File(StorageDirs.cheatDir(), "remove.cht").exists());
	}

	@Test
	public void emptyOrUnparsableCodeIsRefused() throws Exception {
		ListView list = open("bad");
		add("", 0, " \n");
		// Blank codes and an unparsable line each give their own toast and add no row.
		assertEquals(cheats.get().getString(R.string.cheat_no_code), ShadowToast.getTextOfLatestToast());
		add("", 0, "30000000 0005");
		assertEquals(cheats.get().getString(R.string.cheat_refused), ShadowToast.getTextOfLatestToast());
		// cheats off: no console attached
		PreferenceManager.getDefaultSharedPreferences(game.activity).edit().putBoolean("enableCheats", false).commit();
		// Of these two adds, only one row is expected to remain.
		add("", 0, "03000000:05\n03008000:05");
		add("", 0, "03000000:05");
		assertEquals(1, list.getAdapter().getCount());
		// With cheats disabled in settings, the manager is expected to hold no console.
		assertFalse(Link.getInstance().currentConsole.getCheatManager().hasConsoles());
	}

	@Test
	public void codePositionsFollowRemoveAndUpdate() throws Exception {
		Link link = Link.getInstance();
		// A console made straight from Link, with no activity involved.
		Console console = link.createConsole(link.loadRom(TestRoms.write("rules.gba", TestRoms.rom("TEST", "ABCE")).getPath(), false), -1);
		CheatManager manager = console.getCheatManager();
		manager.attachConsole(console);
		manager.addCheat(cheat(true, "03000000:05"));
		manager.addCheat(cheat(true, "03000001:07", "03000000:20"));
		manager.addCheat(cheat(true, "03000001:30"));
		// After removing row 0, the rows are the two-code cheat and the 0x30 cheat; turning row 1
		// off leaves the two-code cheat, which the step shows as Y 7.
		manager.removeCheat(0);
		manager.setCheatEnabled(1, false);
		console.core.step();
		assertEquals(7, console.core.getY());
		// one code fewer; the enabled flag stays
		manager.updateCheat(0, cheat(false, "03000000:40"));
		// With row 0 down to one code and row 1 back on, the step gives X 0x40 and Y 0x30.
		manager.setCheatEnabled(1, true);
		console.core.step();
		assertEquals(0x40, console.core.getX());
		assertEquals(0x30, console.core.getY());
		// closeAll ends the consoles made here, as no harness does it.
		link.closeAll();
	}
}
