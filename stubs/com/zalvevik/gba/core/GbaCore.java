/*
 * Stand-in for the GBA emulation core, a device whose native code is not rebuilt. It emulates no
 * CPU: it checks the ROM header, and each frame it moves a square with the d-pad (and the
 * cartridge's sensors) over a background coloured from the ROM, showing the squares of the
 * consoles linked with it. Its work RAM holds the square, its save memory follows it, cheats write
 * the work RAM, and states carry the ROM's hash. Console and Link call it.
 */
package com.zalvevik.gba.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

public final class GbaCore {

	public static final int WIDTH = 240;
	public static final int HEIGHT = 160;
	public static final int STATE_VERSION = 1;
	public static final int BIOS_SIZE = 0x4000;
	/** Work RAM at 0x03000000: the square's x at offset 0, y at offset 1. */
	public static final int IWRAM_BASE = 0x03000000;
	public static final int SQUARE = 16;

	private static final int[] PEER_COLOURS = { 0xFFE0, 0xF81F, 0x07FF, 0xFD20 };

	/** A cartridge image whose header passed the check. */
	public static final class Rom {
		public final String title;
		public final String gameCode;
		public final String hash;
		final short colour;

		Rom(byte[] data) {
			title = new String(data, 0xA0, 12, java.nio.charset.StandardCharsets.US_ASCII).trim();
			gameCode = new String(data, 0xAC, 4, java.nio.charset.StandardCharsets.US_ASCII);
			CRC32 crc = new CRC32();
			crc.update(data);
			hash = String.format(Locale.US, "%08x", crc.getValue());
			// the header checksum byte and the game code give the background colour
			int c = (data[0xBD] & 0xFF) * 31 + gameCode.hashCode();
			colour = (short) ((c & 0xF7DE) >> 1);
		}
	}

	/** Checks the fixed byte 0x96 at 0xB2 and the header checksum at 0xBD; null for other files. */
	public static Rom loadRom(byte[] data) {
		if (data == null || data.length < 0xC0 || (data[0xB2] & 0xFF) != 0x96) {
			return null;
		}
		int sum = 0;
		for (int i = 0xA0; i < 0xBD; i++) {
			sum -= data[i];
		}
		if (((sum - 0x19) & 0xFF) != (data[0xBD] & 0xFF)) {
			return null;
		}
		return new Rom(data);
	}

	public static boolean isBios(byte[] data) {
		return data != null && data.length == BIOS_SIZE;
	}

	private static final class Cheat {
		int offset = -1;
		int value;
		boolean wide;
		boolean enabled;
	}

	private final Rom rom;
	private final byte[] bios;
	private final byte[] iwram = new byte[0x8000];
	private final byte[] saveMemory = new byte[64];
	private final ArrayList<Cheat> cheats = new ArrayList<Cheat>();
	private boolean saveDirty;
	private boolean bootedWithBios;
	private int keys;
	private int frame;
	private int gyro, tiltX, tiltY;
	private int light = 0xFF;
	private boolean rumble;
	private ByteBuffer screen;
	private boolean sound;
	private double phase;

	public GbaCore(Rom rom, byte[] bios) {
		this.rom = rom;
		this.bios = bios;
		reset(false);
	}

	public Rom getRom() {
		return rom;
	}

	/** Starts again from the square kept in save memory, or from the centre. */
	public void reset(boolean useBios) {
		java.util.Arrays.fill(iwram, (byte) 0);
		bootedWithBios = useBios && bios != null;
		frame = 0;
		boolean saved = saveMemory[0] == 'S';
		iwram[0] = saved ? saveMemory[1] : (byte) ((WIDTH - SQUARE) / 2);
		iwram[1] = saved ? saveMemory[2] : (byte) ((HEIGHT - SQUARE) / 2);
	}

	public void setKeys(int keys) {
		this.keys = keys;
	}

	public void setScreenBuffer(ByteBuffer buffer) {
		screen = buffer == null ? null : buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
	}

	public void enableSound(boolean enable) {
		sound = enable;
	}

	public void setGyro(int rate) {
		gyro = rate;
	}

	public void setTilt(int x, int y) {
		tiltX = x;
		tiltY = y;
	}

	/** 0 dark to 255 full sunlight. */
	public void setLightLevel(int level) {
		light = Math.max(0, Math.min(255, level));
	}

	/** The cartridge's rumble motor: on while A is held. */
	public boolean isRumbling() {
		return rumble;
	}

	/** Frames run since the last reset. */
	public int getFrame() {
		return frame;
	}

	public int getX() {
		return iwram[0] & 0xFF;
	}

	public int getY() {
		return iwram[1] & 0xFF;
	}

	/** One frame: cheats, input, save memory. */
	public void step() {
		int x = getX() + tiltX + gyro;
		int y = getY() + tiltY;
		if ((keys & 0x10) != 0) x += 2;
		if ((keys & 0x20) != 0) x -= 2;
		if ((keys & 0x40) != 0) y -= 2;
		if ((keys & 0x80) != 0) y += 2;
		x = Math.max(0, Math.min(WIDTH - SQUARE, x));
		y = Math.max(0, Math.min(HEIGHT - SQUARE, y));
		iwram[0] = (byte) x;
		iwram[1] = (byte) y;
		applyCheats();
		rumble = (keys & 0x1) != 0;
		frame++;
		if (saveMemory[0] != 'S' || saveMemory[1] != iwram[0] || saveMemory[2] != iwram[1]) {
			saveMemory[0] = 'S';
			saveMemory[1] = iwram[0];
			saveMemory[2] = iwram[1];
			saveDirty = true;
		}
	}

	/** Draws this console's picture with the squares of the consoles linked with it. */
	public void render(List<GbaCore> linked) {
		ByteBuffer out = screen;
		if (out == null) {
			return;
		}
		int c = rom.colour & 0xFFFF;
		int r = ((c >> 11) & 0x1F) * light / 255, g = ((c >> 5) & 0x3F) * light / 255, b = (c & 0x1F) * light / 255;
		short background = (short) ((r << 11) | (g << 5) | b);
		for (int i = 0; i < WIDTH * HEIGHT; i++) {
			out.putShort(i * 2, background);
		}
		int index = 0;
		for (GbaCore peer : linked) {
			if (peer != this) {
				fill(out, peer.getX(), peer.getY(), (short) PEER_COLOURS[index % PEER_COLOURS.length]);
			}
			index++;
		}
		fill(out, getX(), getY(), (short) 0xFFFF);
	}

	private static void fill(ByteBuffer out, int x, int y, short colour) {
		for (int j = y; j < y + SQUARE; j++) {
			for (int i = x; i < x + SQUARE; i++) {
				out.putShort((j * WIDTH + i) * 2, colour);
			}
		}
	}

	/** A tone while a key is held, its pitch from the square's height; stereo, 16 bit. */
	public int getAudioSamples(short[] buffer, int rate) {
		if (!sound || rate <= 0) {
			return 0;
		}
		int length = Math.min(buffer.length, rate / 60 * 2);
		double step = 2 * Math.PI * (220 + 4 * getY()) / rate;
		for (int i = 0; i < length; i += 2) {
			short s = (keys & 0x3FF) == 0 ? 0 : (short) (Math.sin(phase) * 4000);
			buffer[i] = buffer[i + 1] = s;
			phase += step;
		}
		return length;
	}

	public byte[] getSaveMemory() {
		return saveMemory.clone();
	}

	public void setSaveMemory(byte[] data) {
		System.arraycopy(data, 0, saveMemory, 0, Math.min(data.length, saveMemory.length));
		saveDirty = false;
	}

	public boolean isSaveDirty() {
		return saveDirty;
	}

	public void clearSaveDirty() {
		saveDirty = false;
	}

	public byte[] saveState() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(0x47424153);
			out.writeInt(STATE_VERSION);
			out.writeUTF(rom.hash);
			out.writeBoolean(bootedWithBios);
			out.writeInt(frame);
			out.write(iwram);
			out.write(saveMemory);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** 0, or -1 unreadable, -3 another version, -4 another ROM, -5 made through the BIOS. */
	public int loadState(byte[] state) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
			if (in.readInt() != 0x47424153) {
				return -1;
			}
			if (in.readInt() != STATE_VERSION) {
				return -3;
			}
			if (!rom.hash.equals(in.readUTF())) {
				return -4;
			}
			boolean withBios = in.readBoolean();
			if (withBios && bios == null) {
				return -5;
			}
			int savedFrame = in.readInt();
			byte[] ram = new byte[iwram.length];
			byte[] save = new byte[saveMemory.length];
			in.readFully(ram);
			in.readFully(save);
			bootedWithBios = withBios;
			frame = savedFrame;
			System.arraycopy(ram, 0, iwram, 0, ram.length);
			System.arraycopy(save, 0, saveMemory, 0, save.length);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Takes one code: "raw" is AAAAAAAA:VV or AAAAAAAA:VVVV, "codebreaker" is 3AAAAAAA 00VV (8 bit)
	 * or 8AAAAAAA VVVV (16 bit), for addresses in work RAM. 0 when applied, 1 when refused; a
	 * refused code keeps its place so that later codes keep their index.
	 */
	public int addCheat(String code, String type, boolean enabled) {
		Cheat cheat = new Cheat();
		cheat.enabled = enabled;
		cheats.add(cheat);
		String text = code == null ? "" : code.trim().toUpperCase(Locale.US);
		long address;
		String value;
		if ("raw".equals(type) && text.matches("[0-9A-F]{8}:([0-9A-F]{2}|[0-9A-F]{4})")) {
			address = Long.parseLong(text.substring(0, 8), 16);
			value = text.substring(9);
		} else if ("codebreaker".equals(type) && text.matches("[38][0-9A-F]{7} [0-9A-F]{4}")) {
			address = Long.parseLong(text.substring(1, 8), 16);
			boolean wide = text.charAt(0) == '8';
			value = wide ? text.substring(9) : text.substring(11);
		} else {
			return 1;
		}
		if (address < IWRAM_BASE || address + value.length() / 2 > IWRAM_BASE + iwram.length) {
			return 1;
		}
		cheat.offset = (int) (address - IWRAM_BASE);
		cheat.wide = value.length() == 4;
		cheat.value = Integer.parseInt(value, 16);
		return 0;
	}

	public void enableCheat(int index, boolean enabled) {
		if (index >= 0 && index < cheats.size()) {
			cheats.get(index).enabled = enabled;
		}
	}

	public void clearCheats() {
		cheats.clear();
	}

	private void applyCheats() {
		for (Cheat cheat : cheats) {
			if (cheat.enabled && cheat.offset >= 0) {
				iwram[cheat.offset] = (byte) cheat.value;
				if (cheat.wide) {
					iwram[cheat.offset + 1] = (byte) (cheat.value >> 8);
				}
			}
		}
	}
}
