package com.zalvevik.gba;

import android.content.res.AssetManager;

import com.zalvevik.gba.core.GbaCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One emulated console of the link, on one ROM.
 */
public final class Console {

	public interface GameSaveListener {
		void onGameSaved(boolean success);
	}

	private static GameSaveListener gameSaveListener;
	private static final HashMap<String, CheatManager> cheatManagers = new HashMap<String, CheatManager>();

	public static void setGameSaveListener(final GameSaveListener listener) {
		gameSaveListener = listener;
	}

	/** The cartridge's extra hardware: "rumble", "gyro", "tilt", "solar". */
	public final List<String> sensors = new ArrayList<String>();

	final GbaCore core;
	private final Link link;
	private File romFile;

	Console(final Link link, final GbaCore core, final File romFile) {
		this.link = link;
		this.core = core;
		this.romFile = romFile;
		final File battery = getBatteryFile();
		if (battery.isFile()) {
			try {
				core.setSaveMemory(Link.readFile(battery));
				core.reset(false);
			} catch (final IOException e) {
			}
		}
	}

	public void setRomFile(final File romFile) {
		this.romFile = romFile;
	}

	public File getRomFile() {
		return romFile;
	}

	/** The ROM file's name without its ending: saves, cheats and screenshots are filed under it. */
	public String getRomName() {
		final String name = romFile.getName();
		final int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public String getRomHash() {
		return core.getRom().hash;
	}

	public CheatManager getCheatManager() {
		final String name = getRomName();
		synchronized (cheatManagers) {
			CheatManager manager = cheatManagers.get(name);
			if (manager == null) {
				manager = new CheatManager(name);
				cheatManagers.put(name, manager);
			}
			return manager;
		}
	}

	/** Another console on the same ROM, added to the link. */
	public Console duplicate() {
		return link.createConsole(getRomHash(), link.getConsoles().size());
	}

	public void reset(final boolean useBios) {
		core.reset(useBios);
	}

	/** Reads which extra hardware the cartridge has from sensors.txt, by the header's game code. */
	public void setAssets(final AssetManager assets) {
		sensors.clear();
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open("sensors.txt"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					final String[] fields = line.trim().split("\\s+");
					if (fields[0].equals(core.getRom().gameCode)) {
						for (int i = 1; i < fields.length; i++) {
							sensors.add(fields[i]);
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (final IOException e) {
		}
	}

	/** Options of the real core (CPU core, save type); the stand-in core has none to set. */
	public void setOption(final String name, final String value) {
	}

	public void setIntOption(final String name, final int value) {
	}

	public void setBooleanOption(final String name, final boolean value) {
	}

	public void setKeys(final int keys) {
		core.setKeys(keys);
	}

	public void setScreenBuffer(final ByteBuffer buffer) {
		core.setScreenBuffer(buffer);
	}

	public void enableSound(final boolean enable) {
		core.enableSound(enable);
	}

	public int getAudioSamples(final short[] buffer, final int rate) {
		return core.getAudioSamples(buffer, rate);
	}

	public void setGyro(final int rate) {
		core.setGyro(rate);
	}

	public void setTilt(final int x, final int y) {
		core.setTilt(x, y);
	}

	public void setLightLevel(final int level) {
		core.setLightLevel(level);
	}

	public boolean isRumbling() {
		return core.isRumbling();
	}

	public int addCheat(final String code, final String type, final boolean enabled) {
		return core.addCheat(code, type, enabled);
	}

	public void enableCheat(final int index, final boolean enabled) {
		core.enableCheat(index, enabled);
	}

	public void clearCheats() {
		core.clearCheats();
	}

	/** 0, or -1 unreadable, -3 another version, -4 another ROM, -5 needs the BIOS. */
	public int loadState(final String path) {
		try {
			return loadStateFromMemory(Link.readFile(new File(path)));
		} catch (final IOException e) {
			return -1;
		}
	}

	public int loadStateFromMemory(final byte[] state) {
		return core.loadState(state);
	}

	public int saveState(final String path) {
		return writeFile(new File(path), core.saveState()) ? 0 : -1;
	}

	public byte[] saveStateToMemory() {
		return core.saveState();
	}

	private File getBatteryFile() {
		return new File(StorageDirs.saveDir(), getRomName() + ".sav");
	}

	/** Writes the cartridge's save memory when it changed, and tells the listener. */
	public void saveBattery() {
		if (core.isSaveDirty()) {
			final boolean success = writeFile(getBatteryFile(), core.getSaveMemory());
			if (success) {
				core.clearSaveDirty();
			}
			final GameSaveListener listener = gameSaveListener;
			if (listener != null) {
				listener.onGameSaved(success);
			}
		}
	}

	private static boolean writeFile(final File file, final byte[] data) {
		try {
			final FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	/** Writes the battery save, as leaving the game does, then lets the console go. */
	void close() {
		saveBattery();
		getCheatManager().detachConsole(this);
		setScreenBuffer(null);
	}

	@Override
	public String toString() {
		return (link.getConsoles().indexOf(this) + 1) + ". " + core.getRom().title + " (" + getRomName() + ")";
	}
}
