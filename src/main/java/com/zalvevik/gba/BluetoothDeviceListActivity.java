/*
 * Lists the device's bonded Bluetooth devices as name and address rows. A tap finishes the screen
 * with RESULT_OK and that device's address in the EXTRA_DEVICE_ADDRESS extra.
 */
package com.zalvevik.gba;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvevik.gba.red.R;

import java.util.ArrayList;

/** Lists the paired Bluetooth devices; the one picked is returned by its address. */
public class BluetoothDeviceListActivity extends ListActivity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Row i's address is kept apart from its label, so a click maps a position straight to an
	 * address.
	 */
	private final ArrayList<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.bluetooth_client);
		final ArrayList<String> names = new ArrayList<String>();
		// Both lists grow in the same loop, which keeps their indexes in step.
		for (final BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			names.add(device.getName() + "\n" + device.getAddress());
			addresses.add(device.getAddress());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		// Position indexes addresses because the adapter's rows were built in the same order.
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
		finish();
	}
}
