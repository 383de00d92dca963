package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

/**
 * The options menu as a dialog: it asks its activity for the items, shows them and hands the
 * chosen id back.
 */
public class OptionsMenu extends DialogFragment implements DialogInterface.OnClickListener {

	public interface OptionsMenuListener {
		/** Adds the items of the main menu (subMenu 0) or of the sub menu with that id. */
		void addMenuItems(OptionsMenu optionsMenu, int subMenu);

		void onMenuItemSelected(int itemId);
	}

	private final ArrayList<Integer> itemIds = new ArrayList<Integer>();
	private final ArrayList<CharSequence> titles = new ArrayList<CharSequence>();

	public static OptionsMenu newInstance() {
		return newSubMenu(0);
	}

	public static OptionsMenu newSubMenu(final int id) {
		final OptionsMenu menu = new OptionsMenu();
		final Bundle arguments = new Bundle();
		arguments.putInt("subMenu", id);
		menu.setArguments(arguments);
		return menu;
	}

	public void addItem(final int id, final int titleId) {
		itemIds.add(Integer.valueOf(id));
		titles.add(getActivity().getText(titleId));
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		itemIds.clear();
		titles.clear();
		((OptionsMenuListener) getActivity()).addMenuItems(this, getArguments().getInt("subMenu"));
		return new AlertDialog.Builder(getActivity())
				.setItems(titles.toArray(new CharSequence[titles.size()]), this)
				.create();
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		((OptionsMenuListener) getActivity()).onMenuItemSelected(itemIds.get(which).intValue());
	}
}
