/*
 * Drives the emulator activity through its link features under Robolectric. It covers a two-device
 * Wi-Fi link whose other side is a Peer played by the test, refusals when joining as a Wi-Fi
 * client, a local two-console link, the Bluetooth pick and listen dialogs, and NFC push and read
 * of a server address. Every test calls start() so the device's Wi-Fi address is loopback. It then
 * works the activity through menu items, dialogs and key events, idling or waiting on the main
 * looper for link messages, and ends with game.close().
 */
package com.zalvevik.gba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zalvevik.gba.red.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	/** The other device: its side of the messages that EmulatorActivity handles, played by hand. */
	private static final class Peer implements Handler.Callback {
		/**
		 * The manager reports to this object's handleMessage on the main looper, so the flags and
		 * replies below happen only when that looper runs.
		 */
		LinkManager manager = new LinkManager(new Handler(Looper.getMainLooper(), this));
		/**
		 * Both consoles use the hash of the console the activity is playing, so both sides run the
		 * same game; own serves only as the state sent on request, while copy is attached to the
		 * link and stepped by play.
		 */
		Console own = Link.getInstance().createConsole(Link.getInstance().currentConsole.getRomHash(), -1);
		Console copy = Link.getInstance().createConsole(own.getRomHash(), -1);
		/**
		 * Read by the conditions the tests wait on.
		 */
		volatile boolean linked, lost;

		@Override
		public boolean handleMessage(Message msg) {
			// Each message code gets one reply: 1 marks the link up, 2 marks it lost, 3 sends
			// own's ROM hash and the file name, 4 attaches copy, and 5 sends own's saved state;
			// other codes are ignored but still reported handled.
			try {
				if (msg.what == 1) {
					linked = true;
				} else if (msg.what == 2) {
					lost = true;
				} else if (msg.what == 3) {
					manager.sendStrings(own.getRomHash(), "game.gba");
				} else if (msg.what == 4) {
					manager.attachConsole(copy);
				} else if (msg.what == 5) {
					manager.loadState(own.saveStateToMemory());
				}
			} catch (IOException e) {
				// A failed send fails the test from inside the handler rather than being dropped.
				throw new AssertionError(e);
			}
			return true;
		}

		/** Rounds of five frames of the other side's console, sending these keys. */
		void play(int rounds, int keys) throws Exception {
			// Each round sends the keys, handles the packets that have arrived, then runs copy
			// five frames, so 10 rounds is 50 frames.
			for (int i = 0; i < rounds; i++) {
				manager.sendKeys(keys);
				manager.processPackets();
				for (int f = 0; f < 5; f++) {
					copy.core.step();
				}
			}
		}
	}

	/** Starts a game on a device whose Wi-Fi address is this machine's loopback. */
	private static GameHarness start() throws IOException {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(wifi);
		return GameHarness.start(TestRoms.write("game.gba", TestRoms.rom("TEST", "ABCE")));
	}

	/** The frame count in a state: after magic, version, the hash (8 hex digits) and the BIOS flag. */
	private static int frame(Console console) {
		// The int read at offset 19, just past those fields, is the frame count; it lets a test
		// see the count restart after a reset.
		return ByteBuffer.wrap(console.saveStateToMemory()).getInt(19);
	}

	private static ProgressDialog progress() {
		// Valid only right after an action that opened a ProgressDialog; any other latest dialog
		// makes the cast throw.
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	/** Clicks a dialog's button; the dialog hands the click on through the main looper. */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Without idling, the click's message stays queued, and its listener has not run when the
		// caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiLinkPlaysBothConsolesOnBothDevices() throws Exception {
		GameHarness game = start();
		Peer peer = serve(game);
		List<Console> consoles = Link.getInstance().getConsoles();
		Console mine = consoles.get(0), theirs = consoles.get(1);
		// These are the baselines for the movement checks: x of the local console and y of the
		// remote one, taken before any input.
		int x = mine.core.getX(), y = theirs.core.getY();
		// Focus is dropped while the menu is up and restored after it is dismissed; during a
		// remote link, Switch console must not be among its items.
		game.activity.onWindowFocusChanged(false);
		game.activity.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(Arrays.asList(shadowOf(menu).getItems()).contains(game.activity.getText(R.string.switch_console)));
		menu.dismiss();
		game.activity.onWindowFocusChanged(true);

		// The local right press must move both this device's console and the peer's copy, while
		// the peer's own keys, sent during the same ten rounds, lower theirs' y.
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		peer.play(10, 0x40);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(mine.core.getX() > x && peer.copy.core.getX() > x);
		assertTrue(theirs.core.getY() < y);

		// The reset must reach the peer: after three more rounds, copy's frame count is below the
		// count taken before.
		int frames = frame(peer.copy);
		game.activity.resetGame();
		peer.play(3, 0);
		assertTrue(frame(peer.copy) < frames);

		// When the peer leaves, the activity drops to one console, shows the disconnect toast and
		// makes the local console current again, so keys move only it.
		peer.manager.disconnect(Link.getInstance());
		GameHarness.waitFor(() -> consoles.size() == 1);
		assertEquals(game.activity.getString(R.string.link_disconnected), ShadowToast.getTextOfLatestToast());
		assertSame(mine, Link.getInstance().currentConsole);
		assertDrives(game, mine, theirs);

		// During a remote link, Close closes the game and ends the link.
		Peer again = serve(game);
		// Item -1 picks nothing from a list; the close confirmation is answered once the looper
		// idles.
		menu(game, R.id.menu_close, -1);
		shadowOf(Looper.getMainLooper()).idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.activity.isFinishing());
		game.close();
		GameHarness.waitFor(() -> again.lost);
		assertTrue(again.lost);
	}

	/** Opens the Wi-Fi server and links a peer to it. */
	private static Peer serve(GameHarness game) throws Exception {
		game.activity.onMenuItemSelected(R.id.menu_wifi_server);
		ProgressDialog waiting = progress();
		int port = Integer.parseInt(shadowOf(waiting).getMessage().toString().replaceAll(".*127.0.0.1 port (\\d+).*", "$1"));
		Peer peer = new Peer();
		peer.manager.connectTcp(InetAddress.getByName("127.0.0.1"), port);
		// Both must hold: linked is set by the peer's handler, and the activity hides its waiting
		// dialog once the link is made.
		GameHarness.waitFor(() -> peer.linked && !waiting.isShowing());
		return peer;
	}

	/**
	 * Fills the client dialog's address and port and confirms it; nothing here waits for the
	 * connection.
	 */
	private static void connect(GameHarness game, String address, int port) {
		game.activity.onMenuItemSelected(R.id.menu_wifi_client);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.ip_address)).setText(address);
		((EditText) dialog.findViewById(R.id.port)).setText(String.valueOf(port));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void wifiClientRefusesABadAddressAndAnotherProtocolVersion() throws Exception {
		GameHarness game = start();
		// Port 0 takes a free loopback port; a backlog of 1 suffices for the single client.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// 300 is out of range for an IPv4 octet, so the address is refused with a toast and no
		// connection is tried.
		connect(game, "192.168.0.300", server.getLocalPort());
		assertEquals(game.activity.getString(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());

		connect(game, "127.0.0.1", server.getLocalPort());
		// accept blocks until the activity's client connects; the server then answers HELLO with a
		// version one above LinkManager.VERSION.
		DataOutputStream out = new DataOutputStream(server.accept().getOutputStream());
		out.writeByte(LinkManager.HELLO);
		out.writeInt(LinkManager.VERSION + 1);
		out.flush();
		ProgressDialog connecting = progress();
		// The client must give up: its connecting dialog closes and an alert names the
		// incompatible protocol.
		GameHarness.waitFor(() -> !connecting.isShowing());
		assertEquals(game.activity.getString(R.string.link_error_protocol_incompatible), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		server.close();
		game.close();
	}

	/** A menu item, and the item picked in the dialog it opens; the dialogs hold the focus meanwhile. */
	private static void menu(GameHarness game, int id, int item) {
		game.activity.onWindowFocusChanged(false);
		game.activity.onMenuItemSelected(id);
		// A negative item, such as -1, opens the menu item without picking from its dialog.
		if (item >= 0) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
		game.activity.onWindowFocusChanged(true);
	}

	private static void assertDrives(GameHarness game, Console driven, Console other) {
		// Holds right for ten frames: the driven console must move right and the other must keep
		// its x exactly.
		int x = driven.core.getX(), otherX = other.core.getX();
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		game.frames(10);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(driven.core.getX() > x);
		assertEquals(otherX, other.core.getX());
	}

	@Test
	public void localLinkSwitchesControlAndClosesOneConsole() throws Exception {
		GameHarness game = start();
		List<Console> consoles = Link.getInstance().getConsoles();
		// Item 0 of the local link dialog adds a second console, which takes the keys, as the
		// toast for console 2 shows.
		menu(game, R.id.menu_link_local, 0);
		assertEquals(game.activity.getString(R.string.console_number, 2), ShadowToast.getTextOfLatestToast());
		assertDrives(game, consoles.get(1), consoles.get(0));
		// Item 0 of the switch dialog hands the keys back to the first console.
		menu(game, R.id.menu_switch_console, 0);
		assertDrives(game, consoles.get(0), consoles.get(1));

		// With confirmation off, Close acts at once; in a local link it removes one console and
		// the activity keeps running for two more frames.
		PreferenceManager.getDefaultSharedPreferences(game.activity).edit().putBoolean("confirmOnClose", false).commit();
		menu(game, R.id.menu_close, -1);
		assertEquals(1, consoles.size());
		assertFalse(game.activity.isFinishing());
		game.frames(2);
		game.close();
	}

	@Test
	public void bluetoothClientConnectsToThePairedDevicePickedAndServerListens() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The single bonded device must be offered as row 0 of the list and returned by its
		// address.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
		GameHarness game = start();
		game.activity.onMenuItemSelected(R.id.menu_bluetooth_client);
		Intent pick = shadowOf(game.activity).getNextStartedActivityForResult().intent;
		// The picker runs as its own activity, built from the intent the game started, and its
		// result is fed back by hand.
		BluetoothDeviceListActivity devices = Robolectric.buildActivity(BluetoothDeviceListActivity.class, pick).setup().get();
		shadowOf(devices.getListView()).performItemClick(0);
		ShadowActivity list = shadowOf(devices);
		assertEquals("00:11:22:33:44:55", list.getResultIntent().getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
		shadowOf(game.activity).receiveResult(pick, list.getResultCode(), list.getResultIntent());
		assertEquals(game.activity.getString(R.string.client_connecting), shadowOf(progress()).getMessage().toString());
		// Negative cancels the connecting dialog; the server's neutral button must ask the system
		// to make the device discoverable.
		click(progress(), DialogInterface.BUTTON_NEGATIVE);

		game.activity.onMenuItemSelected(R.id.menu_bluetooth_server);
		click(progress(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(game.activity).getNextStartedActivity().getAction());
		game.close();
	}

	@Test
	public void nfcPushesTheWifiServerAndConnectsToAnAddressReadBack() throws Exception {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		GameHarness game = start();
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(game.activity));
		// The push message holds the link URI at index 0 and the two package records at indexes 1
		// and 2.
		NdefRecord[] records = nfc.getNdefPushMessageCallback().createNdefMessage(null).getRecords();
		Uri uri = records[0].toUri();
		assertEquals("gbalink://127.0.0.1:" + uri.getPort(), uri.toString());
		assertEquals("com.zalvevik.gba", new String(records[1].getPayload()));
		assertEquals("com.zalvevik.gbafree", new String(records[2].getPayload()));
		// A completed push starts the Wi-Fi server at the advertised port, and the first byte a
		// client reads from it is HELLO.
		nfc.getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		GameHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Socket reader = new Socket(uri.getHost(), uri.getPort());
		assertEquals(LinkManager.HELLO, reader.getInputStream().read());
		click(progress(), DialogInterface.BUTTON_NEGATIVE);
		reader.close();

		// In the other direction, an NDEF intent carrying a gbalink URI makes the activity connect
		// to that address and send HELLO first.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		NdefMessage message = new NdefMessage(NdefRecord.createUri("gbalink://127.0.0.1:" + server.getLocalPort()));
		game.activity.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message }));
		assertEquals(LinkManager.HELLO, server.accept().getInputStream().read());
		server.close();
		game.close();
	}
}
