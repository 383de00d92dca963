/*
 * Robolectric tests of save sync between the device's save folder and the account's CloudStore,
 * which keeps its files in cloudstore/<account> under the app's files dir. The tests turn sync on
 * through the sync page's change listener and answer its dialogs and access request. They also run
 * the SyncService adapter as the system would, then check which copy of each save ends up on
 * either side. Background sync work is awaited with GameHarness.waitFor. Files get fixed
 * modification times, so it is known which copy is newer.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.zalvevik.gba.GameHarness;
import com.zalvevik.gba.StorageDirs;
import com.zalvevik.gba.SyncDialogFragment;
import com.zalvevik.gba.TestRoms;
import com.zalvevik.gba.cloud.CloudStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * A Google account type; the no-account test expects an account of another type to be ignored.
	 */
	private final Account account = new Account("player@example.com", "com.google");
	/**
	 * The folder CloudStore uses for this account, so the tests can write and read the store's
	 * files directly.
	 */
	private final File store = new File(app.getFilesDir(), "cloudstore/player@example.com");

	@Before
	public void grantAccounts() {
		// Every test needs GET_ACCOUNTS granted before the page lists accounts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.GET_ACCOUNTS");
	}

	/** The sync page, with the account on the device and named in syncAccount when given. */
	private EmulatorSettings openSyncPage(boolean hasAccount, boolean named) {
		if(hasAccount) {
			shadowOf(AccountManager.get(app)).addAccount(account);
		}
		// syncAccount is written as null when no account is named, so the page has to ask for one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncAccount", named ? account.name : null).commit();
		return Robolectric.buildActivity(EmulatorSettings.class, new Intent(app, EmulatorSettings.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EmulatorSettings.SyncSettingsFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)).setup().get();
	}

	/** What a user's change does: the page's change listener is asked. */
	private static void change(Preference preference, Object value) {
		// Calls the listener itself rather than setting the value, so the listener alone decides
		// what is stored and shown.
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the button posts, such as the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the access request that the sync started. */
	private static void answerAccess(EmulatorSettings settings, int result) {
		ShadowActivity shadow = shadowOf(settings);
		// The request starts from background work, so the test polls for it before sending the
		// result.
		GameHarness.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, result, null);
	}

	private static File write(File dir, String name, long time, int... data) throws Exception {
		byte[] bytes = new byte[data.length];
		for(int i = 0; i < data.length; i++) {
			// The ints are cast so callers can mix characters with small numbers; values above 127
			// wrap.
			bytes[i] = (byte)data[i];
		}
		dir.mkdirs();
		File file = Files.write(new File(dir, name).toPath(), bytes).toFile();
		// The modification time decides which copy counts as newer during a sync.
		file.setLastModified(time);
		return file;
	}

	@Test
	public void turningSyncOnUploadsSaveOnceAccessGranted() throws Exception {
		// There is only a local save. The store folder does not exist yet, and CloudStore.list
		// throws AccessException until grant creates it.
		write(StorageDirs.saveDir(), "game.sav", 5000, 'S', 1, 2);
		EmulatorSettings settings = openSyncPage(true, false);
		change(settings.syncCheckBox, true);
		pressOk(); // the account chosen in the list
		pressOk(); // sync now
		// Granting access lets the sync go on and upload game.sav with its three bytes.
		answerAccess(settings, Activity.RESULT_OK);
		GameHarness.waitFor(() -> new File(store, "game.sav").isFile());
		assertArrayEquals(new byte[] {'S', 1, 2}, Files.readAllBytes(new File(store, "game.sav").toPath()));
		// Both the chosen account and the on switch must be kept.
		assertEquals(account.name, settings.sharedPreferences.getString("syncAccount", null));
		assertTrue(settings.sharedPreferences.getBoolean("enableSync", false));
	}

	@Test
	public void refusedAccessTurnsSyncOff() {
		EmulatorSettings settings = openSyncPage(true, true);
		change(settings.syncCheckBox, true);
		// The account is already named, so no account list appears and the single OK answers the
		// sync-now dialog.
		pressOk();
		answerAccess(settings, Activity.RESULT_CANCELED);
		// Refused access must leave enableSync false.
		assertFalse(settings.sharedPreferences.getBoolean("enableSync", true));
	}

	@Test
	public void syncErrorIsShown() {
		new File(store, "game.sav").mkdirs(); // a folder where the save should be: its copy fails
		EmulatorSettings settings = openSyncPage(true, true);
		change(settings.syncCheckBox, true);
		// Listing succeeds because the store folder exists, so the failure comes from copying
		// game.sav. The toast is awaited because the sync finishes in the background.
		pressOk();
		GameHarness.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sync failed: "));
	}

	@Test
	public void noAccountShowsItsDialog() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.example")); // not a sync account
		EmulatorSettings settings = openSyncPage(false, false);
		change(settings.syncCheckBox, true);
		assertEquals(app.getString(com.zalvevik.gba.red.R.string.no_account_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The no-account dialog must appear at once, and the box must stay unchecked.
		assertFalse(settings.syncCheckBox.isChecked());
	}

	@Test
	public void periodicSyncFollowsItsSetting() {
		EmulatorSettings settings = openSyncPage(true, true);
		change(settings.syncCheckBox, true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no "Sync now"
		// The default period is 2 hours, counted in seconds. Setting 5 changes both the period and
		// the summary, and 0 removes the periodic sync altogether.
		assertEquals(2 * 3600L, ContentResolver.getPeriodicSyncs(account, "com.zalvevik.gba.sync").get(0).period);
		Preference periodic = settings.rootGroup.findPreference("syncPeriodic");
		change(periodic, 5);
		assertEquals(5 * 3600L, ContentResolver.getPeriodicSyncs(account, "com.zalvevik.gba.sync").get(0).period);
		assertEquals("Every 5 hours", periodic.getSummary());
		change(periodic, 0);
		assertTrue(ContentResolver.getPeriodicSyncs(account, "com.zalvevik.gba.sync").isEmpty());
	}

	@Test
	public void systemSyncRunsTheServicesAdapterBothWays() throws Exception {
		// grant creates the store folder, so this sync needs no access request.
		new CloudStore(app, account.name).grant();
		// The times are the same but the names differ: one save exists only locally and one only
		// in the store, so each must be copied across.
		write(StorageDirs.saveDir(), "played.sav", 5000, 'L');
		write(store, "stored.sav", 5000, 'C');
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
		// The sync adapter intent must resolve to SyncService.
		assertEquals(SyncService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		IBinder binder = Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent);
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager's call
		SyncResult[] result = new SyncResult[1];
		// The context only records the result, and the test then waits until onFinished has run.
		ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult finished) {
				result[0] = finished;
			}
		}, "com.zalvevik.gba.sync", account, new Bundle());
		GameHarness.waitFor(() -> result[0] != null);
		assertFalse(result[0].hasError());
		// played.sav must have gone up and stored.sav must have come down.
		assertEquals('L', Files.readAllBytes(new File(store, "played.sav").toPath())[0]);
		assertEquals('C', Files.readAllBytes(new File(StorageDirs.saveDir(), "stored.sav").toPath())[0]);
	}

	@Test
	public void storedSaveComesDownBeforeGameStarts() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(account);
		// Sync and sync-on-start are turned on for the account before the game starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncAccount", account.name)
				.putBoolean("enableSync", true).putBoolean("syncOnStart", true).commit();
		// The stored save carries the current time, newer than any local copy. TestRoms.write also
		// deletes a local game.sav, so the store's copy is the only one.
		write(store, "game.sav", System.currentTimeMillis(), 'S', 10, 20);
		write(StorageDirs.saveDir(), "other.sav", 5000, 1);
		GameHarness game = GameHarness.start(TestRoms.write("game.gba", TestRoms.rom("TEST", "ABCE")));
		// GbaCore starts its square at save bytes 1 and 2 when byte 0 is 'S', so x 10 and y 20 can
		// only come from the stored save.
		assertEquals(10, GameHarness.squareX());
		assertEquals(20, GameHarness.squareY());
		assertFalse(new File(store, "other.sav").exists()); // sync on start only brings saves down
		game.close();
	}

	@Test
	public void newerCopyWins() throws Exception {
		new CloudStore(app, account.name).grant();
		File dir = StorageDirs.saveDir();
		// a is newer on the device (2000000 ms against 1000000) and b is newer in the store, so
		// each newer copy must replace the older one on the other side.
		write(dir, "a.sav", 2000000, 'L');
		write(store, "a.sav", 1000000, 'C');
		write(dir, "b.sav", 1000000, 'L');
		write(store, "b.sav", 2000000, 'C');
		// The results are read right after this call, with no waiting.
		SyncDialogFragment.sync(app, account.name, false);
		assertEquals('L', Files.readAllBytes(new File(store, "a.sav").toPath())[0]);
		assertEquals('C', Files.readAllBytes(new File(dir, "b.sav").toPath())[0]);
	}
}
