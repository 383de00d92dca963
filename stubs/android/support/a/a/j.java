/*
 * Stand-in for the support library's dialog fragment under its shrunk name android.support.a.a.j,
 * which no package serves. It runs on the framework's own android.app.DialogFragment: c(Bundle)
 * makes the dialog, a(Bundle) is called on create, l() gives the activity, b(boolean) sets
 * cancelable, g(Bundle) sets the arguments and a(manager, tag) shows it.
 */
package android.support.a.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class j extends DialogFragment {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a(savedInstanceState);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		return c(savedInstanceState);
	}

	public void a(Bundle savedInstanceState) {
	}

	public Dialog c(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	public final Activity l() {
		return getActivity();
	}

	public final void b(boolean cancelable) {
		setCancelable(cancelable);
	}

	public final void g(Bundle arguments) {
		setArguments(arguments);
	}

	public final void a(FragmentManager manager, String tag) {
		show(manager, tag);
	}
}
