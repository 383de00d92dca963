package com.zalvevik.gba;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: minimal GBA ROM images with a valid header. */
public final class TestRoms {

	private TestRoms() {
	}

	public static byte[] rom(final String title, final String gameCode) {
		final byte[] data = new byte[0x200];
		final byte[] t = title.getBytes();
		System.arraycopy(t, 0, data, 0xA0, Math.min(12, t.length));
		System.arraycopy(gameCode.getBytes(), 0, data, 0xAC, 4);
		data[0xB2] = (byte) 0x96;
		int sum = 0;
		for (int i = 0xA0; i < 0xBD; i++) {
			sum -= data[i];
		}
		data[0xBD] = (byte) (sum - 0x19);
		return data;
	}

	/** Writes the ROM to external storage and drops the battery save an earlier test left for it. */
	public static File write(final String name, final byte[] data) throws IOException {
		new File(StorageDirs.saveDir(), name.substring(0, name.lastIndexOf('.')) + ".sav").delete();
		final File file = new File(Environment.getExternalStorageDirectory(), name);
		final FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}
}
