/*
 * Shared base for video engines. It keeps the application context and one frame listener, and it
 * sends the camera preview surface to the CameraManager singleton. It wraps each delivered buffer
 * and its size in a VideoFrame for that listener. Subclasses supply the camera, orientation and
 * settings methods of VideoEngine.
 */
package com.jalvatra.media.video.backend;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.video.camera.CameraManager;
import com.jalvatra.media.video.render.VideoFrame;
import com.jalvatra.media.video.render.VideoRendererListener;

import java.nio.ByteBuffer;

public abstract class BaseVideoEngine implements VideoEngine {
	
	protected VideoRendererListener mVideoRendererListener = null;
	
	protected Context mContext;

	protected BaseVideoEngine() {
		super();
	}
	
	public void release() {
		mVideoRendererListener = null;
	}
	
	@Override
	public void setContext(Context context) {
		mContext = context;
	}
	
	@Override
	public void setVideoRenderListener(VideoRendererListener videoRendererListener) {
		mVideoRendererListener = videoRendererListener;
	}
	
	@Override
	public void setCameraPreview(SurfaceView surfaceView) {
		CameraManager.getInstance().setPreviewSurface(surfaceView);
	}
	
	/**
	 * A frame that arrives while no listener is set, including after release, is dropped.
	 */
	public void renderVideoFrame(ByteBuffer byteBuffer, int frameWidth, int frameHeight) {
		if (mVideoRendererListener != null) {
			mVideoRendererListener.onVideoFrame(new VideoFrame(byteBuffer, frameWidth, frameHeight));
		}
	}
}
