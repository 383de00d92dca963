package com.zalvevik.gba;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The link protocol with another device, over a TCP or a Bluetooth RFCOMM socket. A packet is a
 * type byte and its data. Both sides greet with the protocol's version, send their ROM's hash and
 * file name, say when they hold the peer's console (the peer answers with its state), and in play
 * exchange their keys every fifth frame, resets and loaded states. The handler gets 1 linked, 2
 * failed or lost (arg1 2 incompatible version, 3 BIOS needed), 3 send the ROM, 4 the peer's ROM
 * (String[]), 5 send the state.
 */
public final class LinkManager {

	static final int VERSION = 1;
	static final int HELLO = 'H';
	private static final int STRINGS = 'S', READY = 'A', STATE = 'T', RESET = 'R', KEYS = 'K';
	private static final UUID SERVICE = UUID.fromString("6f1ff8a2-5d0c-4d7e-9a52-3c1e2b7d9e41");

	private final Handler handler;
	private final LinkedBlockingQueue<Integer> keys = new LinkedBlockingQueue<Integer>();
	private volatile Closeable connection;
	private volatile DataOutputStream out;
	private DataInputStream in;
	private volatile Console peer;
	private volatile boolean closed;
	private boolean server;
	/** 1: the peer holds our console, 2: ours holds the peer's state; both make the link. */
	private int started;

	/** Opens the connection on its own thread, then reads the peer's packets there. */
	private abstract class Session extends Thread {
		abstract void open() throws IOException;

		@Override
		public void run() {
			try {
				open();
				read();
			} catch (final IOException e) {
				fail(0);
			}
		}
	}

	public LinkManager(final Handler handler) {
		this.handler = handler;
	}

	public void listenTcp(final ServerSocket serverSocket) {
		server = true;
		connection = serverSocket;
		new Session() {
			@Override
			void open() throws IOException {
				final Socket socket = serverSocket.accept();
				serverSocket.close();
				connected(socket, socket.getInputStream(), socket.getOutputStream());
			}
		}.start();
	}

	public void connectTcp(final InetAddress address, final int port) {
		final Socket socket = new Socket();
		connection = socket;
		new Session() {
			@Override
			void open() throws IOException {
				socket.connect(new InetSocketAddress(address, port));
				connected(socket, socket.getInputStream(), socket.getOutputStream());
			}
		}.start();
	}

	public void listenBluetooth() throws IOException {
		server = true;
		final BluetoothServerSocket serverSocket = BluetoothAdapter.getDefaultAdapter()
				.listenUsingRfcommWithServiceRecord("GBA link", SERVICE);
		connection = serverSocket;
		new Session() {
			@Override
			void open() throws IOException {
				final BluetoothSocket socket = serverSocket.accept();
				serverSocket.close();
				connected(socket, socket.getInputStream(), socket.getOutputStream());
			}
		}.start();
	}

	public void connectBluetooth(final String address) throws IOException {
		final BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERVICE);
		connection = socket;
		new Session() {
			@Override
			void open() throws IOException {
				socket.connect();
				connected(socket, socket.getInputStream(), socket.getOutputStream());
			}
		}.start();
	}

	private void connected(final Closeable socket, final InputStream input, final OutputStream output)
			throws IOException {
		connection = socket;
		if (closed) {
			socket.close();
		}
		in = new DataInputStream(new BufferedInputStream(input));
		out = new DataOutputStream(new BufferedOutputStream(output));
	}

	private void read() throws IOException {
		synchronized (this) {
			packet(HELLO).writeInt(VERSION);
			out.flush();
		}
		if (in.readByte() != HELLO || in.readInt() != VERSION) {
			fail(2);
			return;
		}
		handler.sendEmptyMessage(3);
		for (;;) {
			switch (in.readByte()) {
			case STRINGS:
				final String[] strings = new String[in.readByte()];
				for (int i = 0; i < strings.length; i++) {
					strings[i] = in.readUTF();
				}
				handler.obtainMessage(4, strings).sendToTarget();
				break;
			case READY:
				handler.sendEmptyMessage(5);
				started(1);
				break;
			case STATE:
				final byte[] state = new byte[in.readInt()];
				in.readFully(state);
				final int result;
				synchronized (Link.getInstance()) {
					result = peer.loadStateFromMemory(state);
				}
				if (result != 0) {
					fail(result == -5 ? 3 : 0);
					return;
				}
				started(2);
				break;
			case RESET:
				synchronized (Link.getInstance()) {
					peer.reset(false);
				}
				break;
			case KEYS:
				keys.offer(Integer.valueOf(in.readInt()));
				break;
			default:
				throw new IOException("unknown packet");
			}
		}
	}

	private void started(final int step) {
		if (started != 3 && (started |= step) == 3) {
			handler.sendEmptyMessage(1);
		}
	}

	private void fail(final int reason) {
		if (!closed) {
			handler.obtainMessage(2, reason, 0).sendToTarget();
		}
	}

	/** The output with the packet's type written; an IOException before the connection is made. */
	private DataOutputStream packet(final int type) throws IOException {
		final DataOutputStream out = this.out;
		if (out == null) {
			throw new IOException("not connected");
		}
		out.writeByte(type);
		return out;
	}

	public boolean isServerMode() {
		return server;
	}

	public synchronized void sendStrings(final String... strings) throws IOException {
		final DataOutputStream out = packet(STRINGS);
		out.writeByte(strings.length);
		for (final String string : strings) {
			out.writeUTF(string);
		}
		out.flush();
	}

	/** The peer's console, which its keys, resets and states reach; the peer then sends its state. */
	public synchronized void attachConsole(final Console console) throws IOException {
		peer = console;
		packet(READY).flush();
	}

	/** Sends a state of this side's console, which the peer loads into its copy. */
	public synchronized void loadState(final byte[] state) throws IOException {
		final DataOutputStream out = packet(STATE);
		out.writeInt(state.length);
		out.write(state);
		out.flush();
	}

	public synchronized void sendReset() throws IOException {
		packet(RESET).flush();
	}

	public synchronized void sendKeys(final int keys) throws IOException {
		packet(KEYS).writeInt(keys);
		out.flush();
	}

	/** Waits for the peer's keys of this round and hands them to its console. */
	public void processPackets() throws InterruptedException {
		peer.setKeys(keys.take().intValue());
	}

	/** Closes the connection and removes the peer's console from the link. */
	public void disconnect(final Link link) {
		closed = true;
		try {
			connection.close();
		} catch (final IOException e) {
		}
		if (peer != null) {
			link.removeConsole(peer);
		}
	}
}
