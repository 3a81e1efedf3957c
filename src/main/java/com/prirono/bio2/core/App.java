/*
 * Application subclass that initializes ACRA crash reporting at process start.
 */
package com.prirono.bio2.core;

import android.app.Application;

import org.acra.ACRA;

public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}
