/*
 * Stand-in for the MOGA game controller library and its service, which can't be had. It reports
 * no controller until key events are handed to it (handKey, the service's part), and passes them to
 * its listener. MogaController calls it.
 */
package moga;

import android.content.Context;

public final class Controller {

	public interface Listener {
		void onKeyEvent(int keyCode, boolean pressed);
	}

	private static final Controller instance = new Controller();

	private Listener listener;
	private boolean connected;

	public static Controller getInstance(Context context) {
		return instance;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** A key of the controller went down or up. */
	public void handKey(int keyCode, boolean pressed) {
		if (listener != null) {
			connected = true;
			listener.onKeyEvent(keyCode, pressed);
		}
	}
}
