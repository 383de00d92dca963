/*
 * Stand-in for the support library's permission check under its shrunk name android.support.a.b.b,
 * which no package serves: a(context, permission) asks the framework whether this process holds it.
 */
package android.support.a.b;

import android.content.Context;
import android.os.Process;

public final class b {

	private b() {
	}

	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
