package com.zalvevik.gba;

import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** Skeleton: the link protocol. */
public final class LinkManager {

	private final Handler handler;

	public LinkManager(final Handler handler) {
		this.handler = handler;
	}

	public void listenTcp(final ServerSocket serverSocket) {
	}

	public void connectTcp(final InetAddress address, final int port) {
	}

	public void listenBluetooth() throws IOException {
	}

	public void connectBluetooth(final String address) throws IOException {
	}

	public boolean isServerMode() {
		return false;
	}

	public void sendStrings(final String... strings) throws IOException {
	}

	public void attachConsole(final Console console) throws IOException {
	}

	public void loadState(final byte[] state) throws IOException {
	}

	public void sendReset() throws IOException {
	}

	public void sendKeys(final int keys) throws IOException {
	}

	public void processPackets() throws InterruptedException {
	}

	public void disconnect(final Link link) {
	}
}
