package com.zalvevik.gba;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

	/** The application's context, for code that has no other. */
	public static Context globalContext;

	@Override
	public void onCreate() {
		super.onCreate();
		globalContext = this;
	}
}
