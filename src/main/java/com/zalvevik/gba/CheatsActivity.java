package com.zalvevik.gba;

import android.app.ListActivity;

/** Skeleton: cheats. */
public class CheatsActivity extends ListActivity {
}
