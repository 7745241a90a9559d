/*
 * Camera access built on the android.hardware.Camera API. It lists each camera's preview sizes and
 * frame rates and picks the config nearest a requested one. It then opens the front or back camera
 * and sets an NV21 preview format, size and rate. It also turns a display rotation into the
 * preview display rotation and the capture rotation, with extra steps for tablets and for devices
 * that report a flipped front camera. A SurfaceCameraPreview is built only when at least one
 * camera exists, otherwise a NullCameraPreview.
 */
package com.jalvatra.media.video.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.talvimex.sip.VippieApplication;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraApiL9 implements CameraApi {
	
	/**
	 * Read once in the constructor; on tablets it shifts the front-camera capture rotation by 180
	 * degrees.
	 */
	private boolean isTablet;
	
	public CameraApiL9() {
		
		isTablet = VippieApplication.getInstance().isTablet();
		Log.debug("VippieCameraApiL9: isTablet: " + isTablet);
	}

	@Override
	public List getCameraConfigs() {
		
		return enumerateConfigs();
	}
	
	@Override
	public CameraPreview createPreview(SurfaceView surfaceView, CameraConfig cameraConfig) {
		
		if (getCameraCount() > 0) {
			return new SurfaceCameraPreview(surfaceView, this, cameraConfig);
		} else {
			return new NullCameraPreview();
		}
	}
	
	@Override
	public void applyConfig(Camera camera, CameraConfig cameraConfig) {
		
		Camera.Parameters p = camera.getParameters();
		p.setPreviewFormat(getPreviewFormat());
		// Size and rate should come from a supported config such as one from enumerateConfigs,
		// since setParameters throws on values the camera rejects.
		p.setPreviewSize(cameraConfig.width, cameraConfig.height);
		p.setPreviewFrameRate(cameraConfig.frameRate);
		camera.setParameters(p);
	}
	
	@Override
	public Camera openCamera(CameraConfig cfg) {
		
		// The config's cameraId is overwritten with the id actually opened, so it reflects the
		// camera in use.
		int id = findCameraId(cfg.frontFacing);
		if (id != cfg.cameraId) {
			cfg.cameraId = id;
		}
		return Camera.open(id);
	}
	
	/**
	 * A front request returns the first front-facing index; a back request, or no front camera,
	 * yields camera 0 whatever its facing.
	 */
	private int findCameraId(boolean frontFacing) {
		
		if (frontFacing) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int cameras = Camera.getNumberOfCameras();
			for (int i=0; i<cameras; ++i) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return i;
				}
			}
		}
		
		return 0;
	}

	@Override
	public boolean hasMultipleCameras() {
		
		return Camera.getNumberOfCameras() > 1;
	}
	
	protected int getPreviewFormat() {
		
		return ImageFormat.NV21;
	}
	
	@Override
	public int getDisplayRotation(int cameraId, int displayRotation) {
		
		// A rotation value outside the four Surface constants leaves degrees at 0.
		int degrees = 0;
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		
		switch (displayRotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			if (VippieApplication.getInstance().isFrontCameraFlipped()) {
				degrees += 180;
			}
			// The front preview is mirrored, so the sum is negated modulo 360: orientation 270
			// with ROTATION_90 gives (270+90)%360=0, then (360-0)%360=0.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			// Example: orientation 90 with ROTATION_270 gives (90-270+360)%360=180.
			result = (info.orientation - degrees + 360) % 360;
		}

		return result;
	}
	
	@Override
	public int getCaptureRotation(int cameraId, int displayRotation) {
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Here displayRotation is subtracted as given, with no Surface-constant mapping.
			// Example: orientation 270 with 90 gives 180 on a phone and 0 on a tablet; abs turns a
			// remainder of -90 into 90.
			result = info.orientation - displayRotation;
			if (isTablet) {
				result = result - 180;
			}
			result = Math.abs(result % 360);
			
			if (VippieApplication.getInstance().isFrontCameraFlipped()) {
				// Java's % keeps the sign, so a result of 90 becomes -90 here.
				result = result-180;
				result = result % 360;
			}
		} else {  // back-facing
			// Example: orientation 90 with rotation 90 gives 180.
			result = (info.orientation + displayRotation + 360) % 360;
		}

		return result;
	}
	
	public int getCameraCount() {

		return Camera.getNumberOfCameras();
	}
	
	public ArrayList enumerateConfigs() {
		
		ArrayList configs = new ArrayList();
		Camera cam = null;
		try {
			// Each camera is opened briefly to read its parameters, so this fails if a camera is
			// in use; any exception releases the open camera, stops enumeration and returns what
			// was gathered so far.
			for (int i = 0; i < getCameraCount(); ++i) {
			
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				
				boolean frontFacing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

				cam = Camera.open(i);
				Camera.Parameters p = cam.getParameters();
				// A null size list skips this camera.
				List<Camera.Size> supportedSizes = p.getSupportedPreviewSizes();
				if (supportedSizes != null) {
					ArrayList<CameraConfig> tmpConfigs = new ArrayList<>();
					for (Camera.Size sz : supportedSizes) {
						// Each size first gets 10 fps; these entries are kept only when the camera
						// reports no frame-rate list.
						tmpConfigs.add(new CameraConfig(i, frontFacing, sz.width, sz.height, 10, info.orientation));
					}
					List<Integer> supportedFps = p.getSupportedPreviewFrameRates();
					if (supportedFps != null) {
						for (CameraConfig current : tmpConfigs) {
							for (Integer fps : supportedFps ) {
								// One config per size and rate pair, so 3 sizes and 2 rates give 6
								// entries.
								configs.add(new CameraConfig(i, frontFacing, current.width, current.height, fps, current.orientation));
							}
						}
					} else {
						configs.addAll(tmpConfigs);
					}
				}
				// Releasing on each pass keeps only one camera open; resetting to null stops the
				// catch block from releasing it twice.
				cam.release();
				cam = null;
			}
		} catch (Exception e) {
			if (cam != null)
				cam.release();
		}
		return configs;
	}
	
	/**
	 * 
	 * @param configs list of CameraConfig's to search in. Usually the result of getCameraConfigs()
	 * @param searchingConfig search spec. of frontFacing, width, height and framerate honored.
	 * @return the best match, or searchingConfig if none is found
	 */
	@Override
	public CameraConfig findBestConfig(List configs, CameraConfig searchingConfig) {
	
		// Entries of the other facing are skipped. The search starts from 0x0 at 0 fps and keeps
		// the closest height, then width, then frame rate. A value at or above the target beats
		// one below it, and among values below, the larger wins.
		CameraConfig best = null;
		
		if (configs != null) {
			int closestWidth = 0;
			int closestHeight = 0;
			int closestFps = 0;
			int bestConfigIdx = -1;
			int matchConfigIdx;
			for (matchConfigIdx = 0; matchConfigIdx < configs.size(); ++matchConfigIdx) {
	
				CameraConfig cfg = (CameraConfig)configs.get(matchConfigIdx);
				if (cfg.frontFacing != searchingConfig.frontFacing) {
					continue;
				}
				
				int cfgDeltaWidth = cfg.width - searchingConfig.width;
				int cfgDeltaHeight = cfg.height - searchingConfig.height;
				int cfgDeltaFps = cfg.frameRate - searchingConfig.frameRate;
				
				int prevDeltaWidth = closestWidth - searchingConfig.width;
				int prevDeltaHeight = closestHeight - searchingConfig.height;
				int prevDeltaFps = closestFps - searchingConfig.frameRate;
				
				// Example: target 480 and best 360 (delta -120). A height of 720 (delta 240) fails
				// the first clause but passes the second, so it takes over. A passing height that
				// differs from the best wins at once; an equal height moves on to the width test.
				if ((cfgDeltaHeight >= 0 && cfgDeltaHeight <= Math.abs(prevDeltaHeight))
					|| (prevDeltaHeight < 0 && cfgDeltaHeight >= prevDeltaHeight)) {
					
					if (cfgDeltaHeight != prevDeltaHeight) {
						
						closestWidth = cfg.width;
						closestHeight = cfg.height;
						closestFps = cfg.frameRate;
						bestConfigIdx = matchConfigIdx;
						continue;
					}
				} else {
					
					continue;
				}

				// The same rule for width, reached only when heights tie.
				if ((cfgDeltaWidth >= 0 && cfgDeltaWidth <= Math.abs(prevDeltaWidth))
					|| (prevDeltaWidth < 0 && cfgDeltaWidth >= prevDeltaWidth)) {

					if (cfgDeltaWidth != prevDeltaWidth) {
				
						closestWidth = cfg.width;
						closestHeight = cfg.height;
						closestFps = cfg.frameRate;
						bestConfigIdx = matchConfigIdx;
						continue;
					}
				} else {
	
					continue;
				}

				if (cfgDeltaHeight == prevDeltaHeight && cfgDeltaWidth == prevDeltaWidth) {
					
					// The frame rate decides only between equal sizes. With target 15 and best 30
					// (delta 15), 20 fps (delta 5) takes over, while 10 fps (delta -5) fails.
					if ((cfgDeltaFps >= 0 && cfgDeltaFps <= prevDeltaFps)
						|| (prevDeltaFps < 0 && cfgDeltaFps >= prevDeltaFps)) {
	
						if (prevDeltaFps != cfgDeltaFps) {
							
							closestWidth = cfg.width;
							closestHeight = cfg.height;
							closestFps = cfg.frameRate;
							bestConfigIdx = matchConfigIdx;
						} else {
							// On an equal rate, an exact-size match at or above the target rate
							// takes the index, so the later of two duplicates is returned.
							if (cfg.height == searchingConfig.height && cfg.width == searchingConfig.width && cfg.frameRate >= searchingConfig.frameRate) {
								bestConfigIdx = matchConfigIdx;
							}
						}
					}
				}
			}
			// When no entry has the requested facing, the index stays -1 and the search spec
			// itself is returned.
			if (bestConfigIdx >= 0) {
				best = (CameraConfig)configs.get(bestConfigIdx);
			} else {
				best = searchingConfig;
			}
		} else {
			best = searchingConfig;
		}
		
		return best;
	}
	
}
