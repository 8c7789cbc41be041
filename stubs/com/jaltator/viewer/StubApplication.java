package com.jaltator.viewer;

import android.app.Application;

/**
 * Stand-in for the device's start-up, named by robolectric.properties: before the app runs, it
 * installs AndroidKeyStoreStub in place of the device's Android Keystore, which Robolectric lacks.
 */
public final class StubApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AndroidKeyStoreStub.install();
	}
}
