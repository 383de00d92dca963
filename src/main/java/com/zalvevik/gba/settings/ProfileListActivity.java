/*
 * Owns the list of profile names, while subclasses supply where the current choice is stored,
 * which files belong to a profile and which editor opens it. The list starts with DEFAULT_PROFILE
 * and adds each name attribute read from the XML file. Every add or delete rewrites the whole file
 * and re-marks the current profile, which is re-read through getCurrentProfile after each change.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvevik.gba.red.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The profiles named in an XML file, the current one checked: a tap picks one, a long press edits or
 * deletes it, the options menu adds one. The default profile is always listed and never deleted;
 * deleting the current profile makes the default one current.
 */
public abstract class ProfileListActivity extends ListActivity implements AdapterView.OnItemLongClickListener {

	/** The name getProfile falls back to. */
	static final String DEFAULT_PROFILE = "\u9ed8\u8ba4";

	private static final int MENU_ADD = 1;

	/**
	 * The default profile is written to this file too, but loading skips it as a duplicate.
	 */
	protected final File file;
	/**
	 * Backs the adapter directly, so changes here show after notifyDataSetChanged.
	 */
	private final ArrayList<String> profiles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	protected ProfileListActivity(final File file) {
		this.file = file;
	}

	/**
	 * getCurrentProfile must return the stored name afterwards for markCurrent to check the right
	 * row.
	 */
	protected abstract void saveProfile(String profile);

	/**
	 * Called before the name leaves the list.
	 */
	protected abstract void deleteProfileFiles(String profile);

	protected abstract void openEditor(String profile);

	protected abstract String getCurrentProfile();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added first, so it is always row 0 and present even when the file is missing or
		// unreadable.
		profiles.add(DEFAULT_PROFILE);
		if (file.isFile()) {
			try {
				final InputStream in = new FileInputStream(file);
				try {
					final XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, "UTF-8");
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						// Any start tag with a name attribute counts, whatever its tag; the root
						// tag written by saveList has none. A repeated name keeps only its first
						// place.
						final String name = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "name") : null;
						if (name != null && !profiles.contains(name)) {
							profiles.add(name);
						}
					}
				} finally {
					in.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, profiles);
		setListAdapter(adapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnItemLongClickListener(this);
		markCurrent();
	}

	private void markCurrent() {
		// The stored choice is re-read instead of tracked from clicks, so the check follows
		// whatever saveProfile stored.
		getListView().setItemChecked(profiles.indexOf(getCurrentProfile()), true);
	}

	private void saveList() {
		try {
			// FileOutputStream truncates, so the file holds exactly the current list after each
			// save; a failed write is only logged and the screen still shows the change.
			final OutputStream out = new FileOutputStream(file);
			try {
				final XmlSerializer ser = Xml.newSerializer();
				ser.setOutput(out, "UTF-8");
				ser.startDocument(null, null);
				ser.startTag(null, "profiles");
				for (final String name : profiles) {
					// Each name becomes an attribute of its own profile element, the form onCreate
					// reads back.
					ser.startTag(null, "profile").attribute(null, "name", name).endTag(null, "profile");
				}
				ser.endTag(null, "profiles");
				ser.endDocument();
			} finally {
				out.close();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		markCurrent();
	}

	private void toast(final int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	void addProfile(final String name) {
		// Callers pass trimmed text, so a name of only spaces is rejected here as empty; names
		// compare exactly, so names differing only in case are distinct.
		if (name.length() == 0) {
			toast(R.string.profile_name_empty);
		} else if (profiles.contains(name)) {
			toast(R.string.profile_name_taken);
		} else {
			profiles.add(name);
			saveList();
		}
	}

	void deleteProfile(final String name) {
		if (DEFAULT_PROFILE.equals(name)) {
			toast(R.string.profile_default_kept);
			return;
		}
		// Switching away before removal keeps the current choice from naming a deleted profile.
		if (name.equals(getCurrentProfile())) {
			saveProfile(DEFAULT_PROFILE);
			toast(R.string.profile_now_default);
		}
		// The order is files, then the list entry, then a rewrite of the XML file.
		deleteProfileFiles(name);
		profiles.remove(name);
		saveList();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// A tap only changes the current profile; editing takes a long press.
		saveProfile(profiles.get(position));
		markCurrent();
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final String name = profiles.get(position);
		new AlertDialog.Builder(this)
				.setTitle(name)
				.setItems(new CharSequence[] { getText(R.string.profile_edit), getText(R.string.profile_delete) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Item 0 is edit and item 1 is delete, in the order given to
								// setItems.
								if (which == 0) {
									openEditor(name);
								} else {
									deleteProfile(name);
								}
							}
						})
				.show();
		// Returning true consumes the long press, so no tap follows it.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.profile_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() != MENU_ADD) {
			return super.onOptionsItemSelected(item);
		}
		final EditText name = new EditText(this);
		name.setSingleLine();
		new AlertDialog.Builder(this)
				.setTitle(R.string.profile_add)
				.setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// trim drops surrounding spaces before addProfile checks for empty and
						// duplicate names.
						addProfile(name.getText().toString().trim());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		return true;
	}
}
