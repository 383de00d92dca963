/*
 * Stand-in for the support library's fragment activity under its shrunk name android.support.a.a.l,
 * which no package serves: a plain framework Activity whose e() gives its fragment manager.
 */
package android.support.a.a;

import android.app.Activity;
import android.app.FragmentManager;

public class l extends Activity {

	public final FragmentManager e() {
		return getFragmentManager();
	}
}
