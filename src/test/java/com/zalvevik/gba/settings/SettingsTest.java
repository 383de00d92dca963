/*
 * Robolectric tests of the settings pages built by EmulatorSettings. Most run next to a game
 * started by GameHarness, so that a change on a page can be seen on the running game. Helpers open
 * a page by name, click one preference by key on the page's root group, and idle the main looper
 * so posted work finishes before any assertion. Pages and game share the default
 * SharedPreferences. The last test calls the static parsers of EmulatorSettings directly.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.*;
import static com.zalvevik.gba.settings.EmulatorSettings.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.preference.*;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;

import com.zalvevik.gba.*;
import com.zalvevik.gba.red.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Records the call to showInputMethodPicker in a static flag instead of showing a picker, so
	 * the input page's selectInputMethod click can be checked.
	 */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		static boolean shown;

		@Implementation
		protected void showInputMethodPicker() {
			shown = true;
		}
	}

	static EmulatorSettings open(Intent intent) {
		return Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
	}

	static EmulatorSettings page(String name) {
		return open(EmulatorSettings.createSettingsIntent(RuntimeEnvironment.getApplication(), name));
	}

	static Preference click(EmulatorSettings page, String key) {
		// performClick needs the screen that holds the preference, so rootGroup is cast to
		// PreferenceScreen for it.
		Preference preference = page.rootGroup.findPreference(key);
		preference.performClick((PreferenceScreen) page.rootGroup);
		idle();
		return preference;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static GameHarness game() throws Exception {
		return GameHarness.start(TestRoms.write("game.gba", TestRoms.rom("TEST", "ABCE")));
	}

	@Test
	public void eachHeaderOpensItsPage() {
		// Expected preference counts for headers 0 to 7, by header index.
		int[] counts = { 7, 3, 9, 3, 3, 7, 3, 9 };
		EmulatorSettings settings = open(new Intent(RuntimeEnvironment.getApplication(), EmulatorSettings.class));
		assertEquals(10, settings.getListAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			// Every header is clicked on the same activity. Header 8 starts LayoutsActivity,
			// header 9 shows the privacy policy view, and every other header replaces the page,
			// whose preference count is then checked.
			settings.getListView().performItemClick(null, i, 0);
			idle();
			if (i == 8) {
				assertEquals(LayoutsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
			} else if (i == 9) {
				assertNotNull(settings.findViewById(R.id.privacy_policy));
			} else {
				assertEquals(counts[i], settings.rootGroup.getPreferenceCount());
			}
		}
	}

	@Test
	public void videoPageSetsFullScreenFrameSkipsAndShader() throws Exception {
		GameHarness game = game();
		EmulatorSettings video = page("video");
		click(video, "fullScreenMode");
		// After the click, the running game's window must not have FLAG_FULLSCREEN set.
		assertEquals(0, game.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SeekBarPreference skips = (SeekBarPreference) click(video, "maxFrameSkips");
		SeekBar bar = skips.getDialog().findViewById(R.id.seekbar);
		// The frame-skip dialog offers 0 to 9 and starts at 2. A 5 confirmed with OK must show up
		// again in a newly opened video page, which shows it was stored.
		assertEquals(9, bar.getMax());
		assertEquals(2, bar.getProgress());
		bar.setProgress(5);
		((AlertDialog) skips.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		skips = (SeekBarPreference) click(page("video"), "maxFrameSkips");
		assertEquals(5, ((SeekBar) skips.getDialog().findViewById(R.id.seekbar)).getProgress());
		// The shader list is read from the first video page again.
		ListPreference shader = (ListPreference) click(video, "shader");
		assertArrayEquals(new String[] { "none", "scanlines" }, shader.getEntryValues());
		game.close();
	}

	@Test
	public void soundOffReleasesTheTrack() throws Exception {
		GameHarness game = game();
		// Reads the private audioTrack field by reflection. The track is kept in a local so its
		// state can still be checked after the field is set to null.
		Field field = EmulatorActivity.class.getDeclaredField("audioTrack");
		field.setAccessible(true);
		AudioTrack track = (AudioTrack) field.get(game.activity);
		assertEquals(AudioTrack.STATE_INITIALIZED, track.getState());
		click(page("audio"), "enableSound");
		// Turning sound off must release the track, leaving it uninitialized, and drop the
		// activity's reference to it.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		assertNull(field.get(game.activity));
		game.close();
	}

	@Test
	@Config(shadows = PickerShadow.class)
	public void inputPagesTurnKeypadOffAndOpenPicker() throws Exception {
		GameHarness game = game();
		game.frames(2);
		// These two screen points differ while the virtual keypad is on and must match once
		// enableVKeypad is turned off. The 3 frames after the change give the game time to redraw.
		assertNotEquals(game.pixel(200, 60), game.pixel(90, 230));
		EmulatorSettings input = page("input");
		click(input, "vkeypad");
		// The image list offers only "default". A fresh input page is then opened before the
		// keypad is turned off.
		assertArrayEquals(new String[] { "default" }, ((ListPreference) click(input, "vkeypadImage")).getEntryValues());
		input = page("input");
		click(input, "enableVKeypad");
		game.frames(3);
		assertEquals(game.pixel(200, 60), game.pixel(90, 230));
		click(input, "selectInputMethod");
		assertTrue(PickerShadow.shown);
		game.close();
	}

	@Test
	public void orientationChosenTurnsTheGame() throws Exception {
		GameHarness game = game();
		click(page("misc"), "screenOrientation");
		// The third item of the orientation list must ask the game activity for portrait.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.activity.getRequestedOrientation());
		game.close();
	}

	@Test
	public void biosPickedIsUsedAtNextStartAndMissingOneWarns() throws Exception {
		// 16384 bytes equals GbaCore.BIOS_SIZE, the only size its isBios accepts; the contents do
		// not matter.
		File bios = TestRoms.write("gba_bios.bin", new byte[16384]);
		EmulatorSettings advanced = page("advanced");
		click(advanced, "useBios");
		click(advanced, "bootBios");
		click(advanced, "biosFile");
		Intent pick = shadowOf(advanced).getNextStartedActivityForResult().intent;
		assertEquals(FileBrowserActivity.class.getName(), pick.getComponent().getClassName());
		// Returns the file browser's pick as if the user had chosen it, so the summary then shows
		// the path.
		shadowOf(advanced).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bios)));
		assertEquals(bios.getPath(), advanced.rootGroup.findPreference("biosFile").getSummary());
		GameHarness game = game();
		// With the BIOS file present, the game starts without a toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		byte[] state = Link.getInstance().currentConsole.saveStateToMemory();
		game.close();
		bios.delete();
		// The second start has no BIOS file, so it must show load_bios_failed. GbaCore then
		// refuses the earlier state with -5, since that state was made with a BIOS and this core
		// has none.
		game = game();
		assertEquals(advanced.getString(R.string.load_bios_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(-5, Link.getInstance().currentConsole.loadStateFromMemory(state));
		game.close();
		click(advanced, "resetAdvancedSettings");
		// The default of true in these reads shows that both switches are stored as false, not
		// just removed.
		assertFalse(prefs().getBoolean("useBios", true));
		assertFalse(prefs().getBoolean("bootBios", true));
	}

	@Test
	public void parseRules() {
		// The sample rate falls back to 44100 for null or non-numeric text, and the speed
		// multiplier reads the number before "x" and falls back to 8. An orientation name maps to
		// its ActivityInfo constant, and null maps to unspecified.
		assertEquals(22050, parseSampleRate("22050"));
		assertEquals(44100, parseSampleRate(null));
		assertEquals(44100, parseSampleRate("fast"));
		assertEquals(2f, parseSpeedMultiplier("2x"), 0);
		assertEquals(8f, parseSpeedMultiplier(null), 0);
		assertEquals(8f, parseSpeedMultiplier("x"), 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, parseOrientation("sensor"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, parseOrientation("reverse_landscape"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, parseOrientation(null));
	}
}
