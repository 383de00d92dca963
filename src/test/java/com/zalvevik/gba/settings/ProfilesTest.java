/*
 * Robolectric tests of the profile lists and the layout editor, driving them as a user would and
 * then checking the effect inside a running game through GameHarness. Small helpers add a profile
 * through the options menu's dialog, pick it with a list click, and long-press it to edit or
 * delete. addPickEdit chains all three and returns the intent the list starts for the editor.
 * Layout tests drag items in the LayoutView with synthetic touches, close the editor through its
 * quit menu item, and then reopen the editor or start a game to see what was stored.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.zalvevik.gba.EmulatorActivity;
import com.zalvevik.gba.GameHarness;
import com.zalvevik.gba.TestRoms;
import com.zalvevik.gba.layout.LayoutLoader;
import com.zalvevik.gba.red.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	/**
	 * The app's default preferences, the ones LayoutsActivity.getProfile reads the current profile
	 * from and where the game's switches such as enableGl are written.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Opens the new-profile dialog through menu item 1, types the name into its EditText and
	 * presses the positive button (-1 is AlertDialog.BUTTON_POSITIVE). Idling the main looper lets
	 * the add and any toast it posts finish before the caller asserts.
	 */
	private static void add(ProfileListActivity list, String name) {
		shadowOf(list).clickMenuItem(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(-1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The name's index in the list's adapter; ArrayAdapter gives -1 when the name is absent, which
	 * the deletion test relies on.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static int position(ProfileListActivity list, String name) {
		return ((ArrayAdapter) list.getListAdapter()).getPosition(name);
	}

	private static void pick(ProfileListActivity list, String name) {
		// Clicks the row directly, with no view, and the tests expect this to make the profile the
		// current one.
		list.onListItemClick(list.getListView(), null, position(list, name), 0);
	}

	/** Long press on the profile, then Edit (0) or Delete (1). */
	private static void longPress(ProfileListActivity list, String name, int choice) {
		list.onItemLongClick(null, null, position(list, name), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	/** Adds the profile, picks it and opens its editor. */
	private static Intent addPickEdit(ProfileListActivity list, String name) {
		add(list, name);
		pick(list, name);
		longPress(list, name, 0);
		// The edit choice starts an editor, and its intent is what LayoutEditor or
		// KeyMappingSettings is later built with to open this profile.
		return shadowOf(list).getNextStartedActivity();
	}

	private static LayoutView editorView(ActivityController<LayoutEditor> editor) {
		// The LayoutView is the first child of the activity's content frame.
		return (LayoutView) ((ViewGroup) editor.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static LayoutView.LayoutItem item(LayoutView view, String type) {
		for (LayoutView.LayoutItem item : view.getAllItems()) {
			if (type.equals(item.getType())) {
				return item;
			}
		}
		// null when no item has this type, so callers fail on getBounds.
		return null;
	}

	/**
	 * Down, a move by (dx, dy), and up, with event times of 0, 10 and 20 ms, all sent to one view
	 * as a single gesture.
	 */
	private static void drag(View view, int x, int y, int dx, int dy) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private static void close(ActivityController<LayoutEditor> editor) {
		// Quits through the menu before pause, stop and destroy. The reopen in
		// resizedLayoutRoundTripsThroughItsFile shows that the layout is stored by then.
		editor.get().onMenuItemSelected(R.id.menu_quit);
		editor.pause().stop().destroy();
	}

	@Test
	public void editedLayoutProfileMovesControlInGame() throws Exception {
		Intent edit = addPickEdit(Robolectric.setupActivity(LayoutsActivity.class), "mine");
		assertEquals("mine", LayoutsActivity.getProfile(prefs));
		ActivityController<LayoutEditor> editor = Robolectric.buildActivity(LayoutEditor.class, edit).setup();
		LayoutView view = editorView(editor);
		Rect dpad = item(view, "dpad").getBounds();
		// Drags from the d-pad's centre up by its own height plus 8 pixels, so the moved d-pad
		// lies wholly above where it was.
		drag(view, dpad.centerX(), dpad.centerY(), 0, -dpad.height() - 8);
		Rect moved = item(view, "dpad").getBounds();
		assertTrue(moved.bottom <= dpad.top);
		close(editor);

		// The harness is given the editor view's width and height, the size the layout was edited
		// at.
		prefs.edit().putBoolean("enableGl", false).commit();
		GameHarness game = new GameHarness(Robolectric.buildActivity(EmulatorActivity.class, new Intent(
				Intent.ACTION_VIEW, Uri.fromFile(TestRoms.write("game.gba", TestRoms.rom("TEST", "ABCE"))))),
				view.getWidth(), view.getHeight());
		game.frames(3);
		int x = GameHarness.squareX();
		// the right of the moved d-pad, above where it was
		float touchX = moved.left + moved.width() * 0.9f;
		// A single down touch near the moved d-pad's right side. GbaCore moves its square 2 pixels
		// right per frame while key bit 0x10 is set, so ten frames should raise squareX.
		game.surfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touchX, moved.top + 4, 0));
		game.frames(10);
		assertTrue(GameHarness.squareX() > x);
		game.close();
	}

	@Test
	public void resizedLayoutRoundTripsThroughItsFile() {
		// Opens the editor straight from an intent that names the profile, without going through a
		// list.
		Intent edit = new Intent().putExtra("profile-name", "round");
		ActivityController<LayoutEditor> editor = Robolectric.buildActivity(LayoutEditor.class, edit).setup();
		LayoutView view = editorView(editor);
		Rect before = item(view, "dpad").getBounds();
		// Grabs the bottom-right corner pixel and drags it 30 right and 5 down.
		drag(view, before.right - 1, before.bottom - 1, 30, 5);
		Rect after = item(view, "dpad").getBounds();
		// grows from its corner on the grid, keeping its aspect ratio
		assertEquals(before.left, after.left);
		assertEquals(after.width(), after.height());
		// A square result after a 30 by 5 drag shows that the size follows one axis only. The
		// right edge must land on a multiple of 8.
		assertTrue(after.width() > before.width() && after.right % 8 == 0);
		close(editor);

		// A fresh editor for the same profile must read back exactly the resized bounds that the
		// first one stored.
		editor = Robolectric.buildActivity(LayoutEditor.class, edit).setup();
		assertEquals(after, item(editorView(editor), "dpad").getBounds());
		close(editor);
	}

	@Test
	public void deletingProfileRemovesOnlyItsFiles() throws Exception {
		LayoutsActivity list = Robolectric.setupActivity(LayoutsActivity.class);
		add(list, "a");
		// a-b starts with "a", so a deletion that matched file names by prefix would take its file
		// too.
		add(list, "a-b");
		File own = LayoutLoader.getLayoutFile("a", 640, 480, false);
		File ownKb = LayoutLoader.getLayoutFile("a", 640, 480, true);
		File other = LayoutLoader.getLayoutFile("a-b", 640, 480, false);
		// Empty files are enough, because the test only checks which ones survive.
		assertTrue(own.createNewFile() && ownKb.createNewFile() && other.createNewFile());
		pick(list, "a");
		longPress(list, "a", 1);
		assertFalse(own.exists() || ownKb.exists());
		assertTrue(other.exists());
		// the current profile gone, the default one is current
		assertEquals(ProfileListActivity.DEFAULT_PROFILE, LayoutsActivity.getProfile(prefs));
		LayoutsActivity reopened = Robolectric.setupActivity(LayoutsActivity.class);
		// The deletion holds in a newly created list. The default profile sits at 0, so a-b after
		// it must be positive, and a gone must be -1.
		assertTrue(position(reopened, "a") < 0 && position(reopened, "a-b") > 0);
	}

	@Test
	public void refusesEmptyOrTakenNameAndDeletingDefault() {
		LayoutsActivity list = Robolectric.setupActivity(LayoutsActivity.class);
		// A name of a single space counts as empty.
		add(list, " ");
		assertEquals(list.getString(R.string.profile_name_empty), ShadowToast.getTextOfLatestToast());
		add(list, ProfileListActivity.DEFAULT_PROFILE);
		assertEquals(list.getString(R.string.profile_name_taken), ShadowToast.getTextOfLatestToast());
		longPress(list, ProfileListActivity.DEFAULT_PROFILE, 1);
		assertEquals(list.getString(R.string.profile_default_kept), ShadowToast.getTextOfLatestToast());
		assertEquals(0, position(list, ProfileListActivity.DEFAULT_PROFILE));
	}

	@Test
	public void mappedBackKeyDrivesGbaKeyNotMenu() throws Exception {
		// Maps the GBA key at row 4 to Back: clicking the row opens a dialog, which then receives
		// a Back key press.
		Intent edit = addPickEdit(Robolectric.setupActivity(KeyProfilesActivity.class), "pad");
		KeyMappingSettings keys = Robolectric.buildActivity(KeyMappingSettings.class, edit).setup().get();
		keys.onListItemClick(keys.getListView(), null, 4, 4); // Right
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		GameHarness game = GameHarness.start(TestRoms.write("game.gba", TestRoms.rom("TEST", "ABCE")));
		game.frames(3);
		int x = GameHarness.squareX();
		// Back must now move the square right instead of opening the game's menu, and the latest
		// dialog must not be showing.
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.frames(10);
		assertTrue(GameHarness.squareX() > x);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		game.close();
	}
}
