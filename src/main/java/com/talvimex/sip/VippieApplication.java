package com.talvimex.sip;

import android.app.Application;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

/**
 * The app's Application; Android creates it from the manifest before any service.
 */
public class VippieApplication extends Application {

	private static VippieApplication sInstance;

	public static VippieApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set only here; getInstance returns null before Android creates the application.
		sInstance = this;
	}

	/**
	 * A large or extra-large screen counts as a tablet.
	 */
	public boolean isTablet() {
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size constants rise from small to extra-large, so this also counts extra-large.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Set for devices whose front camera is mounted upside down; false until set.
	 */
	public boolean isFrontCameraFlipped() {
		// Read from the default preferences on every call, so a change applies at once.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("front_camera_flipped", false);
	}
}
