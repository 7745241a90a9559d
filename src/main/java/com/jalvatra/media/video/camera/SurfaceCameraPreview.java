/*
 * Ties the camera's lifetime to the surface of a SurfaceView. The constructor registers this
 * object as the holder's callback. surfaceCreated then opens and configures the camera through
 * CameraApi and starts the preview. surfaceDestroyed or stop releases it, and stop also removes
 * the callback so that a later surface does not reopen the camera.
 */
package com.jalvatra.media.video.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.jalvatra.util.Log;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView while its surface exists.
 */
public class SurfaceCameraPreview implements CameraPreview, SurfaceHolder.Callback {

	private final SurfaceView mSurfaceView;
	private final CameraApi mCameraApi;
	private final CameraConfig mCameraConfig;
	private Camera mCamera;

	public SurfaceCameraPreview(SurfaceView surfaceView, CameraApi cameraApi, CameraConfig cameraConfig) {
		mSurfaceView = surfaceView;
		mCameraApi = cameraApi;
		mCameraConfig = cameraConfig;
		// Nothing is opened here; the camera opens only once the holder reports a surface.
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = mCameraApi.openCamera(mCameraConfig);
		mCameraApi.applyConfig(mCamera, mCameraConfig);
		int rotation = ((WindowManager) mSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		// The display angle depends on both the camera id and the current screen rotation, so it
		// is worked out again each time a surface is created.
		mCamera.setDisplayOrientation(mCameraApi.getDisplayRotation(mCameraConfig.cameraId, rotation));
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.error("SurfaceCameraPreview: " + e);
		}
		mCamera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void stop() {
		mSurfaceView.getHolder().removeCallback(this);
		releaseCamera();
	}

	private void releaseCamera() {
		// The null check lets stop after surfaceDestroyed, or either call before any surface
		// existed, do nothing.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
