package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalvevik.gba.CheatManager.Cheat;
import com.zalvevik.gba.red.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The current console's cheats: a check box each, added and edited in a dialog, removed from a
 * row's context menu, saved when the screen is left.
 */
public class CheatsActivity extends ListActivity {

	private Console console;
	private CheatManager manager;
	private List<Cheat> cheats;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		console = Link.getInstance().currentConsole;
		manager = console.getCheatManager();
		cheats = manager.getCheats();
		setListAdapter(new ArrayAdapter<Cheat>(this, android.R.layout.simple_list_item_multiple_choice, cheats));
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		registerForContextMenu(getListView());
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		manager.save();
	}

	private void refresh() {
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
		for (int i = 0; i < cheats.size(); i++) {
			getListView().setItemChecked(i, cheats.get(i).enabled);
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		manager.setCheatEnabled(position, l.isItemChecked(position));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, R.string.cheat_add, 0, R.string.cheat_add);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		edit(-1);
		return true;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, R.string.cheat_edit, 0, R.string.cheat_edit);
		menu.add(0, R.string.cheat_remove, 0, R.string.cheat_remove);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		if (item.getItemId() == R.string.cheat_edit) {
			edit(position);
		} else {
			manager.removeCheat(position);
			refresh();
		}
		return true;
	}

	/** The dialog for a new cheat (index -1) or for the cheat at index. */
	private void edit(final int index) {
		final View view = getLayoutInflater().inflate(R.layout.cheat_dialog, null);
		final EditText name = (EditText) view.findViewById(R.id.cheat_name);
		final Spinner type = (Spinner) view.findViewById(R.id.cheat_type);
		final EditText codes = (EditText) view.findViewById(R.id.cheat_codes);
		final List<String> types = Arrays.asList(getResources().getStringArray(R.array.cheat_type_values));
		if (index >= 0) {
			final Cheat cheat = cheats.get(index);
			name.setText(cheat.name);
			type.setSelection(Math.max(0, types.indexOf(cheat.type)));
			codes.setText(TextUtils.join("\n", cheat.codes));
		}
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(index < 0 ? R.string.cheat_add : R.string.cheat_edit)
				.setView(view)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		// Set after show, so that a refused cheat keeps the dialog open
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Cheat cheat = new Cheat();
				cheat.enabled = true;
				cheat.name = name.getText().toString().trim();
				cheat.type = types.get(type.getSelectedItemPosition());
				final List<String> lines = new ArrayList<String>();
				for (final String line : codes.getText().toString().split("\n")) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
				cheat.codes = lines.toArray(new String[lines.size()]);
				if (store(index, cheat)) {
					dialog.dismiss();
				}
			}
		});
	}

	/** Adds (index -1) or updates the cheat; false, with a message, when it has no code or the core refuses one. */
	private boolean store(final int index, final Cheat cheat) {
		if (cheat.codes.length == 0) {
			Toast.makeText(this, R.string.cheat_no_code, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The core judges the codes as the cheat is added at the end; while cheats are off (no
		// console attached), the current console is attached for that moment.
		final boolean off = !manager.hasConsoles();
		if (off) {
			manager.attachConsole(console);
		}
		final int result = manager.addCheat(cheat);
		if (off) {
			manager.clearAll();
		}
		if (result != 0 || index >= 0) {
			manager.removeCheat(cheats.size() - 1);
		}
		if (result != 0) {
			Toast.makeText(this, R.string.cheat_refused, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (index >= 0) {
			manager.updateCheat(index, cheat);
		}
		refresh();
		return true;
	}
}
