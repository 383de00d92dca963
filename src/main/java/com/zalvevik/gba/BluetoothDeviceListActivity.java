package com.zalvevik.gba;

import android.app.ListActivity;

/** Skeleton: paired Bluetooth devices. */
public class BluetoothDeviceListActivity extends ListActivity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
