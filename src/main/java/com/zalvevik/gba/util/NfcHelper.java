package com.zalvevik.gba.util;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Pushes a link address to another device by NFC (Android Beam: from Android 4.0; Android 14 and
 * later keep its calls but push nothing), and reads such a message back.
 */
public final class NfcHelper {

	public interface NfcCallback {
		NfcRequest createRequest();

		void onPushComplete();
	}

	/** The records of one push: URIs, and the packages that open them. */
	public final class NfcRequest {
		private final ArrayList<NdefRecord> records = new ArrayList<NdefRecord>();

		public void addUri(final Uri uri) {
			records.add(NdefRecord.createUri(uri));
		}

		public void addPackage(final String packageName) {
			records.add(NdefRecord.createApplicationRecord(packageName));
		}
	}

	public static final class NfcMessage {
		private final NdefRecord[] records;

		NfcMessage(final NdefRecord[] records) {
			this.records = records;
		}

		/** The record at that place as a URI, or null. */
		public Uri getUri(final int index) {
			return records[index].toUri();
		}
	}

	private final NfcAdapter adapter;

	NfcHelper(final NfcAdapter adapter) {
		this.adapter = adapter;
	}

	public NfcRequest newRequest() {
		return new NfcRequest();
	}

	public void setCallback(final NfcCallback callback, final Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			adapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
				@Override
				public NdefMessage createNdefMessage(final NfcEvent event) {
					final NfcRequest request = callback.createRequest();
					return request == null ? null : new NdefMessage(
							request.records.toArray(new NdefRecord[request.records.size()]));
				}
			}, activity);
			adapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {
				@Override
				public void onNdefPushComplete(final NfcEvent event) {
					callback.onPushComplete();
				}
			}, activity);
		}
	}

	public NfcMessage parseMessage(final Parcelable raw) {
		return new NfcMessage(((NdefMessage) raw).getRecords());
	}
}
