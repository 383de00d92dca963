/*
 * Builds the emulator's settings pages and handles the actions they trigger. Before Android 3.0
 * the intent action picks one XML page, which onCreate loads and wires. From 3.0 on,
 * onBuildHeaders loads a header list, and the nested fragments load the same XML and call the same
 * configure methods on their host activity. Each page stores its group in rootGroup, which the
 * BIOS picker result and the advanced reset read later. Turning sync on checks GET_ACCOUNTS,
 * settles on a Google account, schedules periodic sync and offers a sync now through a SyncTask
 * that is passed across configuration changes. Static helpers parse stored preference strings.
 */
package com.zalvevik.gba.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zalvevik.gba.FileBrowserActivity;
import com.zalvevik.gba.MyApplication;
import com.zalvevik.gba.SyncDialogFragment;
import com.zalvevik.gba.cloud.CloudStore;
import com.zalvevik.gba.util.DeviceCapabilities;
import com.zalvevik.gba.red.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class EmulatorSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int REQUEST_SELECT_BIOS_FILE = 1;
	private static final int REQUEST_ENABLE_GOOGLE_ACCOUNT_ACCESS = 2;
	private static final int REQUEST_ENABLE_SYNC_PERIODIC = 3;

	/**
	 * Permission request codes are matched separately, in onRequestPermissionsResult, so reusing
	 * the value 1 does not clash with REQUEST_SELECT_BIOS_FILE.
	 */
	private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1;

	/**
	 * Dialog ids for showDialog. Id 2 is skipped here, and onCreateDialog returns null for it.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_GOOGLE_ACCOUNT_POPUP = 1;
	private static final int DIALOG_ENABLE_SYNC_PERIODIC = 3;

	/** Sync works with Google accounts, the type that res/xml/syncadapter names. */
	private static final String ACCOUNT_TYPE = "com.google";

	/**
	 * Default shared preferences, read by the configure methods and the sync code.
	 */
	SharedPreferences sharedPreferences;
	/**
	 * Group of the page created most recently. Each legacy page or fragment overwrites it, and
	 * onActivityResult and resetAdvancedDefaults look up preferences in it.
	 */
	PreferenceGroup rootGroup;
	
	/**
	 * The sync now running, or null. onRetainNonConfigurationInstance hands it to the next
	 * instance of this activity.
	 */
	SyncTask retainedTask;

	/**
	 * Set only by configureSyncPrefs. setSyncEnabled and onRequestPermissionsResult dereference
	 * it, so they need the sync page to have been built.
	 */
	CheckBoxPreference syncCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A SyncTask handed over from the previous instance is reattached so that its result
		// reaches this one. attach delivers the result at once if the task has already finished.
		Object savedState = getLastNonConfigurationInstance();
		if(savedState instanceof SyncTask) {
			retainedTask = (SyncTask)savedState;
			retainedTask.attach(this);
		}
		
		// Set before super.onCreate, which can recreate saved fragments whose configure calls read
		// this field.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		
		// Before Honeycomb there are no fragments, so the intent action alone selects the page. A
		// null action shows the legacy list of all pages.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			String action = getIntent().getAction();
			if(action == null) {
				//display all settings
				addPreferencesFromResource(R.xml.preference_headers_legacy);
				// On the legacy list, only the About entry is handled in code, through
				// onPreferenceClick.
				findPreference("appAbout").setOnPreferenceClickListener(this);
			} else if("video".equals(action)) {
				addPreferencesFromResource(R.xml.settings_video);
				configureVideoPrefs(getPreferenceScreen());
			} else if("audio".equals(action)) {
				addPreferencesFromResource(R.xml.settings_audio);
				configureAudioPrefs(getPreferenceScreen());
			} else if("input".equals(action)) {
				addPreferencesFromResource(R.xml.settings_input);
				configureInputPrefs(getPreferenceScreen());
			} else if("vkeypad".equals(action)) {
				addPreferencesFromResource(R.xml.settings_vkeypad);
				configureVKeypadPrefs(getPreferenceScreen());
			} else if("cartfeatures".equals(action)) {
				addPreferencesFromResource(R.xml.settings_cartfeatures);
				configureCartFeaturesPrefs(getPreferenceScreen());
			} else if("misc".equals(action)) {
				addPreferencesFromResource(R.xml.settings_misc);
				configureMiscPrefs(getPreferenceScreen());
			} else if("sync".equals(action)) {
				addPreferencesFromResource(R.xml.settings_sync);
				configureSyncPrefs(getPreferenceScreen());
			} else if("advanced".equals(action)) {
				addPreferencesFromResource(R.xml.settings_advanced);
				configureAdvancedPrefs(getPreferenceScreen());
			} else {
				//unrecognized settings page
				finish();
				// Returning here skips setting rootGroup for a page that was never built.
				return;
			}
			rootGroup = getPreferenceScreen();
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		//required by preference fragment
		return SettingsFragment.class.getName().equals(fragmentName)
				|| VKeypadFragment.class.getName().equals(fragmentName)
				|| CartFeaturesFragment.class.getName().equals(fragmentName)
				|| SyncSettingsFragment.class.getName().equals(fragmentName)
				|| AboutDialog.class.getName().equals(fragmentName);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		try {
			Method loadMethod = getClass().getMethod("loadHeadersFromResource", int.class, List.class);
			loadMethod.invoke(this, R.xml.preference_headers, target);
		} catch (NoSuchMethodException e) {
			//should not reach
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			//should not reach
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			//should not reach
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			//should not reach
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored number, or 44100 for null or non-numeric text; for example "22050" gives
	 * 22050 and "abc" gives 44100.
	 */
	public static int parseSampleRate(String value) {
		if(value != null) {
			try {
				return Integer.parseInt(value);
			} catch(NumberFormatException ex) {}
		}
		return 44100;
	}
	
	public static boolean isSonyEricssonR800() {
		// Prefix match, so a device string that continues after "R800" also counts.
		return (Build.MANUFACTURER + " - " + Build.DEVICE).startsWith("Sony Ericsson - R800");
	}
	
	@SuppressLint("InlinedApi")
	public static int parseOrientation(String value) {
		//reverse landscape falls back to landscape before Android 2.3
		int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if("sensor".equals(value)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else if("landscape".equals(value)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if("portrait".equals(value)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if("reverse_landscape".equals(value)) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} else {
			orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		return orientation;
	}
	
	/**
	 * Drops the last character of the value before parsing; for example "4x" becomes "4" and gives
	 * 4.0. Null, empty or unparsable text gives 8.0, and so does a one-character value, since
	 * parsing "" throws.
	 */
	public static float parseSpeedMultiplier(String value) {
		float multi = 8.0f;
		if(value != null && value.length() > 0) {
			try {
				multi = Float.parseFloat(value.substring(0, value.length() - 1));
			} catch(NumberFormatException ex) {
				multi = 8.0f;
			}
		}
		return multi;
	}
	
	/** Sync is on and its account is on this device. */
	public static boolean isAccountSyncAvailable(Context ctx) {
		// && short-circuits, so the AccountManager lookup runs only when enableSync is true.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enableSync", false)
				&& getSyncAccount(ctx) != null;
	}

	/** The device's account named in syncAccount, or null. */
	public static Account getSyncAccount(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("syncAccount", null);
		for(Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
			// The stored name may be null, and equals(null) is false, so no account is returned
			// until a name has been saved. The first account with a matching name wins.
			if(account.name.equals(name)) {
				return account;
			}
		}
		return null;
	}
	
	/**
	 * Schedules Android's periodic sync (SyncService) for the account every periodic hours; 0
	 * removes it. Periodic syncs run only while the account syncs automatically.
	 */
	private static void applySyncPeriodic(Account account, int periodic) {
		String authority = "com.zalvevik.gba.sync";
		if(account == null) {
			return;
		}
		// Automatic sync is switched on for a positive period and off at 0, so it changes together
		// with the periodic entry.
		ContentResolver.setSyncAutomatically(account, authority, periodic > 0);
		if(periodic > 0) {
			// Hours to seconds, computed in long; a period of 2 gives 7200 seconds.
			ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, periodic * 3600L);
		} else {
			// The removal matches the entry added above by account, authority and the same empty
			// extras.
			ContentResolver.removePeriodicSync(account, authority, Bundle.EMPTY);
		}
	}

	/**
	 * Runs SyncDialogFragment.sync for each account name off the UI thread and returns any
	 * exception instead of throwing it. The result is also kept in error, so an activity that
	 * attaches later still receives it.
	 */
	private static class SyncTask extends AsyncTask<String, Void, Exception> {
		
		private EmulatorSettings activity;
		private Exception error;
		
		@Override
		protected Exception doInBackground(String... accounts) {
			return runSync(accounts);
		}

		protected Exception runSync(String... accounts) {
			try {
				// The loop stops at the first failure, so accounts after it are not synced.
				for(String account : accounts) {
					SyncDialogFragment.sync(MyApplication.globalContext, account, false);
				}
				return null;
			} catch(Exception e) {
				return e;
			}
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			deliverResult(result);
		}
		
		/**
		 * While no activity is attached (between the old and the new instance on a configuration
		 * change), the result only waits in error until attach.
		 */
		protected void deliverResult(Exception error) {
			this.error = error;
			if(activity != null) {
				activity.onSyncFinished(error);
			}
		}
		
		/**
		 * A null argument detaches the task. Attaching to a finished task delivers the stored
		 * result at once. startSync attaches before execute, when the status is still pending, so
		 * nothing is delivered there.
		 */
		public void attach(EmulatorSettings activity) {
			this.activity = activity;
			if(getStatus() == Status.FINISHED && activity != null) {
				activity.onSyncFinished(error);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The task is detached before it is handed over, so it never calls into the instance being
		// destroyed. The new instance reattaches it in onCreate.
		if(retainedTask != null) {
			retainedTask.attach(null);
			return retainedTask;
		} else {
			return super.onRetainNonConfigurationInstance();
		}
	}
	
	/**
	 * On: the account named in syncAccount, else a choice of the device's accounts, else the
	 * no-account dialog. Off: stops the running sync and the periodic one.
	 */
	private void setSyncEnabled(boolean enabled) {
		if(!enabled) {
			if(retainedTask != null) {
				// With cancel, AsyncTask skips onPostExecute, so a cancelled sync shows no result
				// toast.
				retainedTask.cancel(false);
				retainedTask = null;
			}
			// Uses the stored account; if none matches, applySyncPeriodic returns without changing
			// anything.
			applySyncPeriodic(getSyncAccount(this), 0);
			// The checkbox is set here by hand, because onPreferenceChange returns false for
			// enableSync and the framework never changes it itself.
			syncCheckBox.setChecked(false);
			return;
		}
		Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
		// With no Google account on the device, the box stays as it was and an explanation is
		// shown.
		if(accounts.length == 0) {
			showDialog(DIALOG_GOOGLE_ACCOUNT_POPUP);
			return;
		}
		syncCheckBox.setChecked(true);
		Account account = getSyncAccount(this);
		if(account != null) {
			applySyncAccount(account.name);
		} else {
			// The chooser lists the device's account names in AccountManager order with the first
			// one preselected. SyncAccountClickListener maps the checked row back to a name.
			String[] names = new String[accounts.length];
			for(int i = 0; i < names.length; i++) {
				names[i] = accounts[i].name;
			}
			new AlertDialog.Builder(this)
				.setTitle(R.string.sync_choose_account)
				.setSingleChoiceItems(names, 0, null)
				.setPositiveButton(android.R.string.ok, new SyncAccountClickListener(this, names))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}
	}
	
	/** Sync is on for this account: the periodic sync is scheduled, and the user is asked to sync now. */
	void applySyncAccount(String accountName) {
		// apply() updates the in-memory preferences at once, so the getSyncAccount call on the
		// next line already sees the new name.
		sharedPreferences.edit().putString("syncAccount", accountName).apply();
		// 2 hours is the default, the same as in configureSyncPrefs.
		applySyncPeriodic(getSyncAccount(this), sharedPreferences.getInt("syncPeriodic", 2));
		showDialog(DIALOG_ENABLE_SYNC_PERIODIC);
	}

	/** Syncs now. */
	private void startSync() {
		// Without a stored account that exists on the device, nothing is started.
		Account account = getSyncAccount(this);
		if(account != null) {
			retainedTask = new SyncTask();
			// Attached before execute, so onPostExecute always has an activity to report to unless
			// a configuration change detaches it.
			retainedTask.attach(this);
			retainedTask.execute(account.name);
		}
	}

	/** A finished sync's result: null when it went well. A store without access asks for it. */
	void onSyncFinished(Exception error) {
		// Cleared first, so a finished task is not retained again on the next configuration
		// change.
		retainedTask = null;
		Account account = getSyncAccount(this);
		// A store that lacks access opens the system account chooser, limited to the sync account.
		// Its answer returns as REQUEST_ENABLE_GOOGLE_ACCOUNT_ACCESS. Every other outcome ends in
		// a toast showing success or the error message.
		if(error instanceof CloudStore.AccessException && account != null) {
			startActivityForResult(AccountManager.newChooseAccountIntent(account, Collections.singletonList(account),
					null, getString(R.string.sync_access_description), null, null, null), REQUEST_ENABLE_GOOGLE_ACCOUNT_ACCESS);
		} else {
			String message = error == null ? getString(R.string.sync_done) : getString(R.string.sync_failed, error.getMessage());
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void onAccessGranted() {
		try {
			// If the stored account has disappeared, .name throws. That exception, like any
			// failure of grant, goes to onSyncFinished and is reported as a failed sync.
			new CloudStore(this, getSyncAccount(this).name).grant();
			startSync();
		} catch(Exception e) {
			onSyncFinished(e);
		}
	}

	private void onAccessDenied() {
		// Refusing access turns sync off completely, including the periodic schedule.
		setSyncEnabled(false);
	}

	private String getSyncPeriodicSummary(int value) {
		// 0 gives the "disabled" text. Any other value picks the plural form for that count and
		// also fills it in; for example 3 gives the form for 3 with 3 as its argument.
		if(value == 0) {
			return getString(R.string.sync_periodic_disabled);
		} else {
			return getResources().getQuantityString(R.plurals.sync_periodic_label, value, value);
		}
	}
	
	private String getMultitouchSummary() {
		String summary;
		// 2 means full multitouch, 1 partial, and any other value unsupported.
		switch(DeviceCapabilities.getMultitouchSupport(this)) {
		case 2:
			summary = getString(R.string.multitouch_full_support);
			break;
		case 1:
			summary = getString(R.string.multitouch_partial_support);
			break;
		default:
			summary = getString(R.string.multitouch_unsupported);
			break;
		}
		return summary;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ABOUT:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_about_title)
				.setMessage(R.string.app_about)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.privacy_policy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy")));
					}
				})
				.create();
			break;
		case DIALOG_GOOGLE_ACCOUNT_POPUP:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.no_account_title)
				.setMessage(R.string.no_account_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			break;
		case 2:
			//no dialog for this id
			dialog = null;
			break;
		case DIALOG_ENABLE_SYNC_PERIODIC:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_sync_on_title)
				.setMessage(getString(R.string.confirm_sync_on_message, "MyBoy"))
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startSync();
					}
				})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_ENABLE_SYNC_PERIODIC:
			if(resultCode == RESULT_OK) {
				startSync();
			}
			break;
		case REQUEST_SELECT_BIOS_FILE:
			if(resultCode == RESULT_OK) {
				// commit() writes synchronously. The path of the returned Uri is stored, and the
				// summary is reread from preferences. This needs rootGroup to still be the
				// advanced page that launched the picker.
				sharedPreferences.edit().putString("biosFile", data.getData().getPath()).commit();
				rootGroup.findPreference("biosFile").setSummary(sharedPreferences.getString("biosFile", null));
			}
			break;
		case REQUEST_ENABLE_GOOGLE_ACCOUNT_ACCESS:
			// Any result other than OK, going back included, turns sync off.
			if(resultCode == RESULT_OK) {
				onAccessGranted();
			} else {
				onAccessDenied();
			}
			break;
		}
	}

	/**
	 * The configure methods are shared by the legacy pages and the fragments, and each runs after
	 * its page's XML has been loaded.
	 */
	void configureVideoPrefs(PreferenceGroup group) {
		// The screen size entry opens the layout editor, through onPreferenceClick.
		group.findPreference("screenSize").setOnPreferenceClickListener(this);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			//shader filters are only available on Android 2.3+
			group.removePreference(group.findPreference("shader"));
		}
	}

	void configureAudioPrefs(PreferenceGroup group) {
	}

	void configureInputPrefs(PreferenceGroup group) {
		group.findPreference("enableVKeypad").setSummary(getMultitouchSummary());
		
		// This entry starts KeyProfilesActivity through its own intent, so it needs no click
		// handling here.
		group.findPreference("keyMappingProfiles").setIntent(new Intent(this, KeyProfilesActivity.class));
		
		group.findPreference("keyMappings").setOnPreferenceClickListener(this);
		
		group.findPreference("selectInputMethod").setOnPreferenceClickListener(this);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			//before Android 3.0 these pages are opened as separate activities
			group.findPreference("vkeypad").setOnPreferenceClickListener(this);
			group.findPreference("cartfeatures").setOnPreferenceClickListener(this);
		}
	}

	void configureVKeypadPrefs(PreferenceGroup group) {
		group.findPreference("controlsLayout").setOnPreferenceClickListener(this);
		
		// Without a vibrator the option stays visible but is disabled.
		if(!DeviceCapabilities.hasVibrator((Vibrator)getSystemService(Context.VIBRATOR_SERVICE))) {
			group.findPreference("enableVibrator").setEnabled(false);
		}
	}

	void configureCartFeaturesPrefs(PreferenceGroup group) {
		if(!DeviceCapabilities.hasVibrator((Vibrator)getSystemService(Context.VIBRATOR_SERVICE))) {
			group.findPreference("enableRumble").setEnabled(false);
		}
	}

	void configureMiscPrefs(PreferenceGroup group) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			//full screen immersive is not available before Android 4.4
			group.removePreference(group.findPreference("fullScreenImmersive"));
		}
	}

	void configureSyncPrefs(PreferenceGroup group) {
		// Kept for setSyncEnabled. Both this checkbox and the seek bar report their changes to
		// onPreferenceChange.
		syncCheckBox = (CheckBoxPreference)group.findPreference("enableSync");
		syncCheckBox.setOnPreferenceChangeListener(this);
		
		int periodic = sharedPreferences.getInt("syncPeriodic", 2);
		
		//seek bar with a value formatter for the selected value
		SeekBarPreference preference = (SeekBarPreference)group.findPreference("syncPeriodic");
		preference.setOnPreferenceChangeListener(this);
		// The summary is set here for the stored value; onPreferenceChange updates it after later
		// changes.
		preference.setSummary(getSyncPeriodicSummary(periodic));
		// The formatter gives the same text as the summary for any value the seek bar shows.
		preference.setFormatter(new SeekBarPreference.ValueFormatter() {
			@Override
			public String format(int value) {
				return getSyncPeriodicSummary(value);
			}
		});
	}

	void configureAdvancedPrefs(PreferenceGroup group) {
		Preference biosFile = group.findPreference("biosFile");
		// Shows the stored path, or no summary until a file has been chosen.
		biosFile.setSummary(sharedPreferences.getString("biosFile", null));
		biosFile.setOnPreferenceClickListener(this);

		group.findPreference("resetAdvancedSettings").setOnPreferenceClickListener(this);
	}

	void openLayoutEditor() {
		// The editor opens on the layout profile currently selected in LayoutsActivity.
		startActivity(new Intent(this, LayoutEditor.class).putExtra("profile-name", LayoutsActivity.getProfile(sharedPreferences)));
	}
	
	void openKeyMappings() {
		startActivity(new Intent(this, KeyMappingSettings.class).putExtra("profile-name", KeyProfilesActivity.getProfile(sharedPreferences)));
	}
	
	void pickBiosFile() {
		Intent browserIntent = new Intent(this, FileBrowserActivity.class);
		browserIntent.putExtra("title", getString(R.string.select_bios));
		browserIntent.putExtra("filters", getResources().getStringArray(R.array.gba_bios_filters));
		
		// The stored path preselects the current file in the browser. The chosen file returns in
		// onActivityResult under REQUEST_SELECT_BIOS_FILE.
		String initialFile = sharedPreferences.getString("biosFile", null);
		if(initialFile != null) {
			browserIntent.setData(Uri.parse(initialFile));
		}
		startActivityForResult(browserIntent, REQUEST_SELECT_BIOS_FILE);
	}
	
	/**
	 * Values are set through the preference widgets, so they are saved and displayed together.
	 * setValue and setChecked do not call change listeners. rootGroup must be the advanced page.
	 */
	void resetAdvancedDefaults() {
		((ListPreference)rootGroup.findPreference("cpuCore")).setValue("auto");
		((CheckBoxPreference)rootGroup.findPreference("useBios")).setChecked(false);
		((CheckBoxPreference)rootGroup.findPreference("bootBios")).setChecked(false);
		((ListPreference)rootGroup.findPreference("saveType")).setValue("auto");
		((SeekBarPreference)rootGroup.findPreference("smcCheck")).setValue(2);
		((CheckBoxPreference)rootGroup.findPreference("speedHack")).setChecked(true);
		((CheckBoxPreference)rootGroup.findPreference("enableMosaic")).setChecked(true);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dispatches on the key and returns true for every key, so every click counts as handled.
		String key = preference.getKey();
		if("biosFile".equals(key)) {
			pickBiosFile();
		} else if("resetAdvancedSettings".equals(key)) {
			resetAdvancedDefaults();
		} else if("appAbout".equals(key)) {
			showDialog(DIALOG_ABOUT);
		} else if("keyMappings".equals(key)) {
			openKeyMappings();
		} else if("vkeypad".equals(key)) {
			// Opens this activity again with an action, which only the pre-Honeycomb branch of
			// onCreate reads. configureInputPrefs registers these two keys only before Honeycomb.
			startActivity(new Intent(this, EmulatorSettings.class).setAction("vkeypad"));
		} else if("cartfeatures".equals(key)) {
			startActivity(new Intent(this, EmulatorSettings.class).setAction("cartfeatures"));
		} else if("screenSize".equals(key) || "controlsLayout".equals(key)) {
			openLayoutEditor();
		} else if("selectInputMethod".equals(key)) {
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showInputMethodPicker();
		} else if("syncSettings".equals(key)) {
			startActivity(new Intent(this, EmulatorSettings.class).setAction("sync"));
		}
		return true;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		// For enableSync the method returns false, so the checkbox does not follow the click;
		// setSyncEnabled sets it once the change has really been applied.
		if("enableSync".equals(key)) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				//the change is applied once the permission is granted
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSION_GET_ACCOUNTS);
			} else {
				setSyncEnabled(Boolean.class.cast(newValue));
			}
		} else if("syncPeriodic".equals(key)) {
			// The seek bar's new value, in hours.
			int value = Integer.class.cast(newValue);
			preference.setSummary(getSyncPeriodicSummary(value));
			// The new period takes effect for the account at once, and returning true saves it.
			applySyncPeriodic(getSyncAccount(this), value);
			return true;
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_PERMISSION_GET_ACCOUNTS:
			// Only one permission is requested, so only the first result is checked.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The box did not change when permission was requested, so the wanted state is the
				// opposite of its current one.
				setSyncEnabled(!syncCheckBox.isChecked());
			}
			break;
		default:
			break;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			String page = getArguments().getString("settings");
			EmulatorSettings settingsActivity = (EmulatorSettings)getActivity();
			if(page.equals("video")) {
				addPreferencesFromResource(R.xml.settings_video);
				settingsActivity.configureVideoPrefs(getPreferenceScreen());
			} else if(page.equals("audio")) {
				addPreferencesFromResource(R.xml.settings_audio);
				settingsActivity.configureAudioPrefs(getPreferenceScreen());
			} else if(page.equals("input")) {
				addPreferencesFromResource(R.xml.settings_input);
				settingsActivity.configureInputPrefs(getPreferenceScreen());
			} else if(page.equals("misc")) {
				addPreferencesFromResource(R.xml.settings_misc);
				settingsActivity.configureMiscPrefs(getPreferenceScreen());
			} else if(page.equals("advanced")) {
				addPreferencesFromResource(R.xml.settings_advanced);
				settingsActivity.configureAdvancedPrefs(getPreferenceScreen());
			} else if(page.equals("layout")) {
				//close this page and open the layouts list instead
				settingsActivity.onBackPressed();
				settingsActivity.startActivity(new Intent(settingsActivity, LayoutsActivity.class));
			}
			// Each page created becomes the page that later lookups use.
			settingsActivity.rootGroup = getPreferenceScreen();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class VKeypadFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			EmulatorSettings activity = (EmulatorSettings)getActivity();
			addPreferencesFromResource(R.xml.settings_vkeypad);
			activity.configureVKeypadPrefs(getPreferenceScreen());
			activity.rootGroup = getPreferenceScreen();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class CartFeaturesFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			EmulatorSettings activity = (EmulatorSettings)getActivity();
			addPreferencesFromResource(R.xml.settings_cartfeatures);
			activity.configureCartFeaturesPrefs(getPreferenceScreen());
			activity.rootGroup = getPreferenceScreen();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SyncSettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			EmulatorSettings activity = (EmulatorSettings)getActivity();
			addPreferencesFromResource(R.xml.settings_sync);
			activity.configureSyncPrefs(getPreferenceScreen());
			activity.rootGroup = getPreferenceScreen();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AboutDialog extends DialogFragment implements View.OnClickListener {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
			View view = inflater.inflate(R.layout.about_dialog, parent, false);
			view.findViewById(R.id.privacy_policy).setOnClickListener(this);
			return view;
		}

		@Override
		public void onClick(View v) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy")));
		}
		
	}

	/**
	 * A null group gives a plain intent, which shows the header list or, before Honeycomb, the
	 * legacy list. For example, "video" on Honeycomb or later opens SettingsFragment alone with
	 * settings=video.
	 */
	public static Intent createSettingsIntent(Context context, String group) {
		Intent intent = new Intent(context, EmulatorSettings.class);
		if(group != null) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				//before Android 3.0, preference pages are selected by activity action
				intent.setAction(group);
			} else {
				//show a single preference fragment for the given page, without the header list
				intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
				intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName());
				
				Bundle args = new Bundle();
				args.putString("settings", group);
				intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
			}
		}
		return intent;
	}

}
