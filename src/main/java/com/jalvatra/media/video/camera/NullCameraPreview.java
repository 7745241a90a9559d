package com.jalvatra.media.video.camera;

/**
 * The preview of a device with no camera: shows nothing.
 */
public class NullCameraPreview implements CameraPreview {

	/**
	 * Nothing is held, so there is nothing to free.
	 */
	@Override
	public void stop() {
	}
}
