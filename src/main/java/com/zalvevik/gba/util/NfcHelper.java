package com.zalvevik.gba.util;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

/** Skeleton: NFC push of link addresses. */
public final class NfcHelper {

	public interface NfcCallback {
		NfcRequest createRequest();

		void onPushComplete();
	}

	public final class NfcRequest {
		public void addUri(final Uri uri) {
		}

		public void addPackage(final String packageName) {
		}
	}

	public static final class NfcMessage {
		public Uri getUri(final int index) {
			return null;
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
	}

	public NfcMessage parseMessage(final Parcelable raw) {
		return new NfcMessage();
	}
}
