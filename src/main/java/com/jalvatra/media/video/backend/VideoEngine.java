/*
 * Contract for a video backend: callers set the camera choice, orientation, network type and
 * capture limits, switch cameras, and pass in the context, frame listener and preview surface.
 */
package com.jalvatra.media.video.backend;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.video.render.VideoRendererListener;

public interface VideoEngine {

	void setDefaultCamera(boolean frontCamera);
	
	void setDefaultDeviceOrientation(boolean portraitMode);

	void setInternetConnectionType(boolean isWiFi);
	
	void setVideoSettings(int width, int height, int frameRate, int maxKbitRate);

	void switchCamera();
	
	boolean isCameraSwitchAvailable();

	void setContext(Context context);
	
	void setVideoRenderListener(VideoRendererListener videoRendererListener);
	
	void setCameraPreview(SurfaceView surfaceView);
}
