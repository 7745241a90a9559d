/*
 * Singleton engine that forwards each VideoEngine setting to a static native method of the
 * videoengine library. Two public static Java methods, allocateByteBuffer and
 * renderVideoFrameCallback, take and return plain Object. One creates direct buffers. The other
 * passes a filled buffer to the singleton, which hands it on to the listener held by the base
 * class.
 */
package com.jalvatra.media.video.backend.webrtc;

import com.jalvatra.media.video.backend.BaseVideoEngine;

import java.nio.ByteBuffer;

public class VideoEngineWebRTC extends BaseVideoEngine {

	static {
		// Loading happens in the static initializer, so the native methods are bound before any
		// static or instance call reaches them.
		System.loadLibrary("videoengine");
	}

	private static VideoEngineWebRTC sInstance = null;

	VideoEngineWebRTC() {
		
		super();
	}

	public static VideoEngineWebRTC getInstance() {
		// Locking on the class lets concurrent first calls create a single instance.
		synchronized (VideoEngineWebRTC.class) {
			if(sInstance == null)
				sInstance = new VideoEngineWebRTC();
		}
		return sInstance;
	}
	
	@Override
	public void setDefaultCamera(boolean frontCamera) {
		setDefaultCameraNative(frontCamera);
	}

	@Override
	public void setDefaultDeviceOrientation(boolean portraitMode) {
		setDefaultDeviceOrientationNative(portraitMode);
	}

	@Override
	public void setInternetConnectionType(boolean isWiFi) {
		setInternetConnectionTypeNative(isWiFi);
	}

	@Override
	public void setVideoSettings(int maxWidth, int maxHeight, int maxFPS, int maxKbitRate) {
		setVideoEngineSettings(maxWidth, maxHeight, maxFPS, maxKbitRate);
	}
	
	@Override
	public void switchCamera() {
		switchCameraNative();
	}
	
	@Override
    public boolean isCameraSwitchAvailable() {
        return isCameraSwitchAvailableNative();
    }
	
	public static Object allocateByteBuffer(int capacity) {
		// The buffer is direct, so native code can reach its memory without a copy.
		return ByteBuffer.allocateDirect(capacity);
	}

	public static void renderVideoFrameCallback(Object byteBuffer, int width, int height) {
		// The argument must be a ByteBuffer or the cast throws ClassCastException; frames go to
		// whatever listener the singleton holds at that moment.
		getInstance().renderVideoFrame((ByteBuffer) byteBuffer, width, height);
	}
	
	public static native void setDefaultCameraNative(boolean frontCamera);
	
	public static native void setDefaultDeviceOrientationNative(boolean portraitMode);

	public static native void setInternetConnectionTypeNative(boolean isWiFi);
	
	public static native void setVideoEngineSettings(int maxWidth, int maxHeight, int maxFPS, int maxKbitRate);
	
	public static native void switchCameraNative();
	
	public static native boolean isCameraSwitchAvailableNative();
}
