/*
 * Stands in for the cloud store service that keeps each account's saves on a server, which can't
 * be had here. An account's files live in a folder on this machine, cloudstore/<account> under the
 * app's files dir, with their modification times. Like the service, it refuses an account that has
 * not granted this app access yet (AccessException); grant() records the grant.
 */
package com.zalvevik.gba.cloud;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CloudStore {

	/** The account has not granted this app access to its store. */
	public static class AccessException extends IOException {
		public AccessException(String account) {
			super("No access to the store of " + account);
		}
	}

	private final String account;
	private final File dir;

	public CloudStore(Context context, String account) {
		this.account = account;
		dir = new File(context.getFilesDir(), "cloudstore/" + account);
	}

	public void grant() throws IOException {
		if(!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
	}

	/** The stored files' names and modification times. */
	public Map<String, Long> list() throws IOException {
		File[] files = dir.listFiles();
		if(files == null) {
			throw new AccessException(account);
		}
		Map<String, Long> times = new HashMap<String, Long>();
		for(File file : files) {
			times.put(file.getName(), file.lastModified());
		}
		return times;
	}

	public void upload(File file) throws IOException {
		copy(file, new File(dir, file.getName()));
	}

	public void download(String name, File target) throws IOException {
		copy(new File(dir, name), target);
	}

	/** Copies the file with its modification time. */
	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		to.setLastModified(from.lastModified());
	}
}
