package com.zalvevik.gba;

import com.zalvevik.gba.core.GbaCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The consoles of this process, linked together, and the ROMs and BIOS they run.
 */
public final class Link {

	private static final Link instance = new Link();

	public static Link getInstance() {
		return instance;
	}

	/** The console that the controls, the screen and the sound belong to. */
	public volatile Console currentConsole;

	private final ArrayList<Console> consoles = new ArrayList<Console>();
	private final HashMap<String, GbaCore.Rom> roms = new HashMap<String, GbaCore.Rom>();
	private final HashMap<String, File> romFiles = new HashMap<String, File>();
	private byte[] bios;

	private Link() {
	}

	public List<Console> getConsoles() {
		return consoles;
	}

	public int getCurrentIndex() {
		return consoles.indexOf(currentConsole);
	}

	static byte[] readFile(final File file) throws IOException {
		final byte[] data = new byte[(int) file.length()];
		final InputStream in = new FileInputStream(file);
		try {
			int offset = 0;
			while (offset < data.length) {
				final int n = in.read(data, offset, data.length - offset);
				if (n < 0) {
					throw new IOException("short read: " + file);
				}
				offset += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	/**
	 * Applies an IPS patch: "PATCH", then records of a 3-byte offset and a 2-byte size with that
	 * many bytes (or, for size 0, a 2-byte count and one byte repeated), up to "EOF".
	 */
	static byte[] applyIps(byte[] rom, final byte[] patch) throws IOException {
		if (patch.length < 8 || !new String(patch, 0, 5, "US-ASCII").equals("PATCH")) {
			throw new IOException("not an IPS patch");
		}
		int pos = 5;
		while (pos + 3 <= patch.length) {
			final int offset = (patch[pos] & 0xFF) << 16 | (patch[pos + 1] & 0xFF) << 8 | patch[pos + 2] & 0xFF;
			if (offset == 0x454F46) { // "EOF"
				return rom;
			}
			int size = (patch[pos + 3] & 0xFF) << 8 | patch[pos + 4] & 0xFF;
			pos += 5;
			final boolean run = size == 0;
			if (run) {
				size = (patch[pos] & 0xFF) << 8 | patch[pos + 1] & 0xFF;
				pos += 2;
			}
			if (offset + size > rom.length) {
				rom = java.util.Arrays.copyOf(rom, offset + size);
			}
			for (int i = 0; i < size; i++) {
				rom[offset + i] = run ? patch[pos] : patch[pos + i];
			}
			pos += run ? 1 : size;
		}
		throw new IOException("IPS patch without EOF");
	}

	/**
	 * null: no BIOS, true. Otherwise true when the file is a BIOS image.
	 */
	public boolean loadBios(final String path) {
		bios = null;
		if (path == null) {
			return true;
		}
		try {
			final byte[] data = readFile(new File(path));
			if (GbaCore.isBios(data)) {
				bios = data;
				return true;
			}
		} catch (final IOException e) {
		}
		return false;
	}

	/**
	 * Loads a ROM, with the .ips file beside it applied when autoIPS is set, and gives its key,
	 * the ROM's hash; null when the file can't be read or is no GBA ROM.
	 */
	public String loadRom(final String path, final boolean autoIPS) {
		final File file = new File(path);
		GbaCore.Rom rom;
		try {
			byte[] data = readFile(file);
			final String name = file.getName();
			final int dot = name.lastIndexOf('.');
			final File ips = new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".ips");
			if (autoIPS && ips.isFile()) {
				data = applyIps(data, readFile(ips));
			}
			rom = GbaCore.loadRom(data);
		} catch (final IOException e) {
			rom = null;
		}
		if (rom == null) {
			return null;
		}
		synchronized (this) {
			roms.put(rom.hash, rom);
			romFiles.put(rom.hash, file);
		}
		return rom.hash;
	}

	public synchronized void unloadRom(final String key) {
		roms.remove(key);
		romFiles.remove(key);
	}

	/**
	 * A new console on the ROM with that key, or null. An index of 0 or more puts it at that place
	 * in the link; -1 leaves adding it to the caller.
	 */
	public synchronized Console createConsole(final String key, final int index) {
		final GbaCore.Rom rom = roms.get(key);
		if (rom == null) {
			return null;
		}
		final Console console = new Console(this, new GbaCore(rom, bios), romFiles.get(key));
		if (index >= 0) {
			consoles.add(Math.min(index, consoles.size()), console);
		}
		return console;
	}

	public synchronized void removeConsole(final Console console) {
		if (consoles.remove(console)) {
			console.close();
		}
		if (currentConsole == console) {
			currentConsole = null;
		}
	}

	public synchronized void closeAll() {
		for (final Console console : new ArrayList<Console>(consoles)) {
			removeConsole(console);
		}
		roms.clear();
		romFiles.clear();
	}

	/**
	 * Runs one frame of every console; each console's picture shows the others' squares. skip
	 * leaves the pictures undrawn.
	 */
	public synchronized void runFrame(final boolean skip) {
		final ArrayList<GbaCore> cores = new ArrayList<GbaCore>();
		for (final Console console : consoles) {
			cores.add(console.core);
		}
		for (final GbaCore core : cores) {
			core.step();
		}
		if (!skip) {
			for (final GbaCore core : cores) {
				core.render(cores);
			}
		}
	}
}
