/*
 * Declares what a camera preview needs from one camera API level: the device's configs, picking
 * the best match for a wanted config, opening and configuring a camera, and the rotation angles
 * for display and capture.
 */
package com.jalvatra.media.video.camera;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

/**
 * Access to the device cameras for one Android camera API level.
 */
public interface CameraApi {

	List getCameraConfigs();

	CameraConfig findBestConfig(List configs, CameraConfig searchingConfig);

	CameraPreview createPreview(SurfaceView surfaceView, CameraConfig cameraConfig);

	Camera openCamera(CameraConfig cfg);

	void applyConfig(Camera camera, CameraConfig cameraConfig);

	boolean hasMultipleCameras();

	int getDisplayRotation(int cameraId, int displayRotation);

	int getCaptureRotation(int cameraId, int displayRotation);
}
