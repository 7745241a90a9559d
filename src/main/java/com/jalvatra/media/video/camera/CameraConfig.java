package com.jalvatra.media.video.camera;

/**
 * One capture mode of one camera: which camera, its facing, preview size, frame rate and mounting
 * orientation in degrees.
 */
public class CameraConfig {

	/**
	 * Public and mutable: a preview reads its config again on every surfaceCreated, so a change
	 * after creation takes effect on the next surface.
	 */
	public int cameraId;
	public boolean frontFacing;
	public int width;
	public int height;
	public int frameRate;
	public int orientation;

	public CameraConfig(int cameraId, boolean frontFacing, int width, int height, int frameRate, int orientation) {
		this.cameraId = cameraId;
		this.frontFacing = frontFacing;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.orientation = orientation;
	}
}
