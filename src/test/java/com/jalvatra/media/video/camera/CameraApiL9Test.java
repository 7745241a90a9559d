/*
 * Checks the level-9 camera API against the two shadow cameras that addCameras installs before
 * each test. It covers the config list, choosing the best config for a request, opening the camera
 * a request asks for, display and capture rotation, and the surface preview that CameraManager
 * wires to a SurfaceView. The rotation cases also depend on the screen-size qualifier and the
 * front_camera_flipped preference, which some tests set along the way.
 */
package com.jalvatra.media.video.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's ShadowCamera gives each camera preview sizes 320x240 and 640x480 at 10, 15 and
 * 30 fps. Camera 0 faces back, mounted at 90 degrees; camera 1 faces front, at 270.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraApiL9Test {

	@Before
	public void addCameras() {
		// The mounting angles here decide every rotation value expected below.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
	}

	@After
	public void clearCameras() {
		ShadowCamera.clearCameraInfo();
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static void setFrontCameraFlipped() {
		// The test writes straight to the default shared preferences, where the camera code reads
		// this key.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("front_camera_flipped", true).commit();
	}

	@Test
	public void configsListEachSizeAtEachRateOfEachCamera() {
		List configs = new CameraApiL9().getCameraConfigs();
		// Two cameras times two sizes times three rates gives 12 configs. The last one, index 11,
		// is camera 1 at 640x480 and 30 fps, carrying the front flag and its 270 mounting.
		assertEquals(12, configs.size());
		CameraConfig last = (CameraConfig) configs.get(11);
		assertEquals(1, last.cameraId);
		assertTrue(last.frontFacing);
		assertEquals(640, last.width);
		assertEquals(480, last.height);
		assertEquals(30, last.frameRate);
		assertEquals(270, last.orientation);
		assertTrue(new CameraApiL9().hasMultipleCameras());
	}

	@Test
	public void bestConfigIsAnExactMatchElseTheNextSizeUp() {
		CameraApiL9 api = new CameraApiL9();
		List configs = api.getCameraConfigs();
		// The request names camera 0 but asks for the front camera, and camera 1 comes back, so
		// facing, not the id, picks the camera.
		CameraConfig exact = api.findBestConfig(configs, new CameraConfig(0, true, 320, 240, 15, 0));
		assertEquals(1, exact.cameraId);
		assertEquals(240, exact.height);
		assertEquals(15, exact.frameRate);
		// No camera offers 400x300, so the back camera's 640x480 config at the requested rate is
		// chosen.
		CameraConfig up = api.findBestConfig(configs, new CameraConfig(0, false, 400, 300, 15, 0));
		assertEquals(0, up.cameraId);
		assertEquals(640, up.width);
		assertEquals(15, up.frameRate);
		CameraConfig none = new CameraConfig(0, true, 320, 240, 15, 0);
		// The first six configs hold no front-facing match, and the request object itself is
		// returned, not a copy.
		assertSame(none, api.findBestConfig(configs.subList(0, 6), none));
	}

	@Test
	public void openCameraOpensTheFrontOneWhenAsked() {
		CameraConfig config = new CameraConfig(0, true, 640, 480, 15, 0);
		// openCamera writes the id it actually opened back into the config, 1 for the front
		// camera.
		new CameraApiL9().openCamera(config);
		assertEquals(1, config.cameraId);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void displayRotationMirrorsTheFrontCamera() {
		CameraApiL9 api = new CameraApiL9();
		// The front camera at 270 gives 90 with the display at 0, and 0 with the display at 90.
		// The back camera at 90 under a 180 display gives (90 - 180 + 360) % 360 = 270.
		assertEquals(90, api.getDisplayRotation(1, Surface.ROTATION_0));
		assertEquals(0, api.getDisplayRotation(1, Surface.ROTATION_90));
		assertEquals(270, api.getDisplayRotation(0, Surface.ROTATION_180));
		setFrontCameraFlipped();
		// With the flip preference set, the front case that gave 0 now gives 180.
		assertEquals(180, api.getDisplayRotation(1, Surface.ROTATION_90));
	}

	@Test
	public void captureRotationOfPhonesTabletsAndFlippedCameras() {
		// On a phone, the front camera at 270 with device rotation 0 gives 270, and the back
		// camera at 90 with rotation 90 gives 180.
		assertEquals(270, new CameraApiL9().getCaptureRotation(1, 0));
		assertEquals(180, new CameraApiL9().getCaptureRotation(0, 90));
		// The xlarge qualifier makes the front camera's capture rotation 90 instead of 270. A
		// fresh CameraApiL9 is built after each qualifier change.
		RuntimeEnvironment.setQualifiers("+xlarge");
		assertEquals(90, new CameraApiL9().getCaptureRotation(1, 0));
		RuntimeEnvironment.setQualifiers("+small");
		// Back on a small screen, the flip preference alone also turns the front result to 90.
		setFrontCameraFlipped();
		assertEquals(90, new CameraApiL9().getCaptureRotation(1, 0));
	}

	@Test
	public void withNoCameraThePreviewIsNull() {
		// This removes the cameras addCameras installed, so no camera exists when the preview is
		// created.
		ShadowCamera.clearCameraInfo();
		SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
		assertTrue(new CameraApiL9().createPreview(view, null) instanceof NullCameraPreview);
	}

	@Test
	public void thePreviewSurfaceShowsTheFrontCameraUntilItIsTakenAway() throws Exception {
		SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
		// Setting the surface registers the preview as a callback on the view's holder; the test
		// then calls surfaceCreated itself to drive it.
		CameraManager.getInstance().setPreviewSurface(view);
		SurfaceHolder holder = view.getHolder();
		SurfaceHolder.Callback preview = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
		preview.surfaceCreated(holder);
		// The camera that the preview opened is read from its private mCamera field.
		Field field = SurfaceCameraPreview.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(preview);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		// 90 matches the front camera's display rotation at ROTATION_0 shown above.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertEquals(15, camera.getParameters().getPreviewFrameRate());
		assertEquals(480, camera.getParameters().getPreviewSize().height);
		// Taking the surface away releases the camera and unregisters the callback.
		CameraManager.getInstance().setPreviewSurface(null);
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(shadowOf(view).getFakeSurfaceHolder().getCallbacks().isEmpty());
	}
}
