/*
 * Checks the WebRTC video engine under Robolectric: frame delivery to a render listener, camera
 * switching and routing of the camera preview. Cameras come from ShadowCamera, which each test
 * fills through addCamera and which clearCameras empties after every test.
 */
package com.jalvatra.media.video.backend.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.jalvatra.media.video.render.VideoFrame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoEngineWebRTCTest {

	/**
	 * The engine is obtained through getInstance rather than constructed here.
	 */
	private final VideoEngineWebRTC engine = VideoEngineWebRTC.getInstance();

	@After
	public void clearCameras() {
		// Without this, cameras added by one test would still be listed in the next.
		ShadowCamera.clearCameraInfo();
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Test
	public void theEngineRendersAFrameOfTheSizeItIsGivenUntilReleased() {
		List<VideoFrame> frames = new ArrayList<>();
		engine.setVideoRenderListener(frames::add);
		engine.setDefaultCamera(true);
		engine.setDefaultDeviceOrientation(true);
		engine.setInternetConnectionType(true);
		engine.setVideoSettings(320, 240, 15, 256);
		// The frame is delivered during the setVideoSettings call itself, after camera,
		// orientation and connection type were set, so no looper idling is needed.
		assertEquals(1, frames.size());
		assertEquals(320, frames.get(0).width);
		assertEquals(240, frames.get(0).height);
		// The buffer holds one byte per pixel plus half again: 76800 + 38400 = 115200 bytes for
		// 320x240.
		assertEquals(320 * 240 * 3 / 2, frames.get(0).buffer.capacity());
		engine.release();
		// After release a new size delivers no frame, so the list still holds only the first one.
		engine.setVideoSettings(640, 480, 15, 256);
		assertEquals(1, frames.size());
	}

	@Test
	public void cameraSwitchNeedsTwoCameras() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// A single back camera is not enough to offer switching.
		assertFalse(engine.isCameraSwitchAvailable());
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		assertTrue(engine.isCameraSwitchAvailable());
		// Nothing is asserted here; the call must only complete with two cameras present.
		engine.switchCamera();
	}

	@Test
	public void theCameraPreviewGoesToTheCameraManager() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
		engine.setCameraPreview(view);
		// Setting a view registers exactly one callback on its surface holder, and setting null
		// removes it again.
		assertEquals(1, shadowOf(view).getFakeSurfaceHolder().getCallbacks().size());
		engine.setCameraPreview(null);
		assertTrue(shadowOf(view).getFakeSurfaceHolder().getCallbacks().isEmpty());
	}
}
