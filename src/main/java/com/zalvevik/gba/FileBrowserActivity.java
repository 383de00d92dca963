/*
 * Browses folders within this activity and finishes with the picked file as the result's data URI.
 * Each listing builds two parallel lists: the File behind each row and the label the adapter
 * shows.
 */
package com.zalvevik.gba;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lists the folders and the files with the given endings ("filters"), starting at the file or
 * folder of the intent's data, and returns the picked file as the result's data.
 */
public class FileBrowserActivity extends ListActivity {

	private static final String PARENT = "..";

	private String[] filters;
	/**
	 * Index i is the file behind the label at row i; show() rebuilds both together.
	 */
	private final ArrayList<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final String title = intent.getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}
		filters = intent.getStringArrayExtra("filters");
		// A file's path starts the browser in its folder, so for /sdcard/game.gba it opens
		// /sdcard.
		File start = intent.getData() != null ? new File(intent.getData().getPath()) : null;
		if (start != null && !start.isDirectory()) {
			start = start.getParentFile();
		}
		// A path that does not exist, or no data at all, falls back to external storage.
		if (start == null || !start.isDirectory()) {
			start = Environment.getExternalStorageDirectory();
		}
		show(start);
	}

	/**
	 * Without filters every file passes; with them the match ignores case, so "GAME.GBA" passes
	 * ".gba".
	 */
	private boolean matches(final String name) {
		if (filters == null) {
			return true;
		}
		final String lower = name.toLowerCase(Locale.US);
		for (final String ending : filters) {
			if (lower.endsWith(ending.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	private void show(final File folder) {
		files.clear();
		final ArrayList<String> names = new ArrayList<String>();
		// A root folder has no parent, so it gets no ".." row.
		if (folder.getParentFile() != null) {
			files.add(folder.getParentFile());
			names.add(PARENT);
		}
		final File[] list = folder.listFiles();
		// An unreadable folder gives null here, which leaves at most the ".." row.
		if (list != null) {
			// One sort serves both passes, so folders come first and files follow, each in path
			// order.
			Arrays.sort(list);
			for (final File file : list) {
				if (!file.isHidden() && file.isDirectory()) {
					files.add(file);
					names.add(file.getName() + "/");
				}
			}
			for (final File file : list) {
				if (!file.isHidden() && file.isFile() && matches(file.getName())) {
					files.add(file);
					names.add(file.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final File file = files.get(position);
		if (file.isDirectory()) {
			// A folder tap lists that folder in place instead of returning a result.
			show(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}
