package com.jalvatra.media.video.camera;

import android.view.SurfaceView;

/**
 * The shared owner of the camera preview: one preview at a time, on the surface last given.
 */
public class CameraManager {

	private static CameraManager sInstance;

	private final CameraApi mCameraApi = new CameraApiL9();
	private CameraPreview mPreview;

	private CameraManager() {
	}

	public static synchronized CameraManager getInstance() {
		if (sInstance == null)
			sInstance = new CameraManager();
		return sInstance;
	}

	/**
	 * Stops the current preview; for a view, starts the front camera's preview at 640x480, 15 fps,
	 * or the closest config the device has.
	 */
	public synchronized void setPreviewSurface(SurfaceView surfaceView) {
		// Stopping first frees the camera before the next preview opens it; a null view only
		// stops.
		if (mPreview != null) {
			mPreview.stop();
			mPreview = null;
		}
		if (surfaceView != null) {
			// Only the search key for findBestConfig; the preview gets the config returned, not
			// this one.
			CameraConfig wanted = new CameraConfig(0, true, 640, 480, 15, 0);
			mPreview = mCameraApi.createPreview(surfaceView,
					mCameraApi.findBestConfig(mCameraApi.getCameraConfigs(), wanted));
		}
	}
}
