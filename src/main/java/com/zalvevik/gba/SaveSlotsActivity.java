package com.zalvevik.gba;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zalvevik.gba.red.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Lists a ROM's state slots (0 quick save, 1 to 9, 10 autosave) with each state's preview and
 * date, in load mode only those holding a state, and returns the picked one as "saveSlot".
 */
public class SaveSlotsActivity extends ListActivity {

	/**
	 * Slot number of each list row, in the same order as the rows. It is needed because in load
	 * mode the list positions skip empty slots.
	 */
	private final ArrayList<Integer> slots = new ArrayList<Integer>();

	public static File getSlotFile(final String romName, final int slot) {
		return new File(StorageDirs.saveDir(), romName + ".ss" + slot);
	}

	public static boolean hasSavedStates(final String romName) {
		// Uses the same 0 to 10 range as the list below, so it is true exactly when load mode
		// would show at least one row.
		for (int slot = 0; slot <= 10; slot++) {
			if (getSlotFile(romName, slot).isFile()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String romName = getIntent().getStringExtra("romName");
		final boolean saveMode = getIntent().getBooleanExtra("saveMode", false);
		setTitle(saveMode ? R.string.save_state : R.string.load_state);
		final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (int slot = 0; slot <= 10; slot++) {
			final File file = getSlotFile(romName, slot);
			// Example: in load mode with only slots 0 and 3 saved, the rows are slots 0 and 3, so
			// tapping position 1 returns slot 3.
			if (saveMode || file.isFile()) {
				final HashMap<String, String> row = new HashMap<String, String>();
				row.put("preview", file.getPath() + ".png");
				// The first line names slot 0 as quick save, slot 10 as autosave and the others by
				// number. The second line is the file's last-modified date and time, or the empty
				// text.
				row.put("text", (slot == 0 ? getString(R.string.quick_save) : slot == 10 ? getString(R.string.auto_save)
						: getString(R.string.saves_slot, slot)) + "\n" + (file.isFile()
						? DateFormat.getDateTimeInstance().format(new Date(file.lastModified()))
						: getString(R.string.saves_empty)));
				rows.add(row);
				slots.add(Integer.valueOf(slot));
			}
		}
		setListAdapter(new SimpleAdapter(this, rows, R.layout.save_slot_item, new String[] { "preview", "text" },
				new int[] { R.id.slot_preview, R.id.slot_text }));
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		setResult(RESULT_OK, new Intent().putExtra("saveSlot", slots.get(position).intValue()));
		finish();
	}
}
