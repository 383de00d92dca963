/*
 * Shows an indeterminate, non-cancelable progress dialog while a background task syncs the save
 * folder with the sync account's cloud store, when account sync is available. The task returns any
 * exception instead of throwing it, so onPostExecute on the UI thread can show it as a toast.
 * Afterwards the fragment dismisses itself and calls its activity, which must implement
 * SyncDismissListener.
 */
package com.zalvevik.gba;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.zalvevik.gba.cloud.CloudStore;
import com.zalvevik.gba.red.R;
import com.zalvevik.gba.settings.EmulatorSettings;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Shows a sync of the saves while it runs (argument downloadOnly: only bring them down), then
 * dismisses itself and tells its activity.
 */
public class SyncDialogFragment extends DialogFragment {

	public interface SyncDismissListener {
		void onDialogDismissed();
	}

	/** Copies the saves both ways with the account's cloud store; the newer copy wins. */
	public static void sync(Context context, String account, boolean downloadOnly) throws IOException {
		CloudStore store = new CloudStore(context, account);
		File dir = StorageDirs.saveDir();
		// Download pass: each stored file whose time is newer than the local copy is fetched. A
		// file missing locally has lastModified 0, so it is downloaded whenever its stored time is
		// above 0.
		Map<String, Long> stored = store.list();
		for(Map.Entry<String, Long> entry : stored.entrySet()) {
			File file = new File(dir, entry.getKey());
			if(entry.getValue() > file.lastModified()) {
				store.download(entry.getKey(), file);
			}
		}
		// Upload pass, skipped when downloadOnly is set: each plain file that the store doesn't
		// list, or that is newer than its stored time, is uploaded. listFiles returns null for an
		// unreadable folder, and then nothing is uploaded.
		File[] files = dir.listFiles();
		for(int i = 0; !downloadOnly && files != null && i < files.length; i++) {
			Long time = stored.get(files[i].getName());
			if(files[i].isFile() && (time == null || files[i].lastModified() > time)) {
				store.upload(files[i]);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		// The application context stays valid if the activity goes away before the task ends.
		final Context context = getActivity().getApplicationContext();
		// Without arguments the sync runs both ways.
		final boolean downloadOnly = getArguments() != null && getArguments().getBoolean("downloadOnly");
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					// When account sync isn't available, nothing is done and no error is shown.
					if(EmulatorSettings.isAccountSyncAvailable(context)) {
						sync(context, EmulatorSettings.getSyncAccount(context).name, downloadOnly);
					}
					return null;
				} catch(Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Exception error) {
				if(error != null) {
					Toast.makeText(context, context.getString(R.string.sync_failed, error.getMessage()), Toast.LENGTH_LONG).show();
				}
				// Not added any more when its activity went away meanwhile.
				if(isAdded()) {
					// State loss is allowed because the task can finish after the activity has
					// saved its state.
					dismissAllowingStateLoss();
					((SyncDismissListener)getActivity()).onDialogDismissed();
				}
			}
		}.execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.sync_progress));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
