/*
 * Builds a two-button screen in code: the first button opens the file browser to pick a ROM and
 * waits for its answer, and the second opens the settings. When the browser returns RESULT_OK, the
 * chosen file's URI is passed to the emulator activity in an ACTION_VIEW intent.
 */
package com.zalvevik.gba;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvevik.gba.red.R;
import com.zalvevik.gba.settings.EmulatorSettings;

/**
 * The main screen when no ROM is bundled: pick a ROM and play it, or open the settings.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code that onActivityResult checks to recognize the ROM browser's answer.
	 */
	private static final int REQUEST_PICK_ROM = 1;

	private Button openRom;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		openRom = new Button(this);
		openRom.setText(R.string.open_rom);
		openRom.setOnClickListener(this);
		layout.addView(openRom);
		final Button settings = new Button(this);
		settings.setText(R.string.settings);
		settings.setOnClickListener(this);
		layout.addView(settings);
		setContentView(layout);
	}

	@Override
	public void onClick(final View v) {
		// Only the two buttons made in onCreate use this listener, so any view other than openRom
		// is the settings button.
		if (v == openRom) {
			// The browser starts at the external storage root and shows files that match the ROM
			// filters. Its result comes back to onActivityResult under REQUEST_PICK_ROM.
			final Intent intent = new Intent(this, FileBrowserActivity.class)
					.putExtra("title", getString(R.string.load_rom))
					.putExtra("filters", getResources().getStringArray(R.array.gba_rom_filters))
					.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
			startActivityForResult(intent, REQUEST_PICK_ROM);
		} else {
			startActivity(new Intent(this, EmulatorSettings.class));
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A cancel or any other result code starts nothing, and data is read only after RESULT_OK.
		if (requestCode == REQUEST_PICK_ROM && resultCode == RESULT_OK) {
			startActivity(new Intent(Intent.ACTION_VIEW, data.getData(), this, EmulatorActivity.class));
		}
	}
}
