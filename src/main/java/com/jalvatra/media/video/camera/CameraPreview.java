package com.jalvatra.media.video.camera;

/**
 * CameraManager holds one at a time and calls stop before replacing it.
 */
public interface CameraPreview {

	/**
	 * Stops the preview and frees the camera it holds.
	 */
	void stop();
}
