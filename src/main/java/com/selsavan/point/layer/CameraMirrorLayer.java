/*
 * Shows the camera preview in a full-screen layer and holds the camera only while the layer is
 * visible. show opens the camera and hide releases it, while the SurfaceHolder callbacks start or
 * stop the preview as the surface comes and goes. The surface and the camera can become ready in
 * either order. surfaceReady and the camera field together decide whether show or surfaceCreated
 * starts the preview.
 */
package com.selsavan.point.layer;

import android.content.Context;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.think.touchmaster.white.R;

/**
 * A full-screen mirror: the front camera's preview (the back one when there is no front camera)
 * over everything. The close button or Back hides it and frees the camera.
 */
public class CameraMirrorLayer extends BaseLayer implements SurfaceHolder.Callback {

	// Assigned in createView, which runs from the BaseLayer constructor: no initializers here.
	private SurfaceView surfaceView;
	private Camera camera;
	private int cameraId;
	/**
	 * True between surfaceCreated and surfaceDestroyed; tells show whether the surface can take a
	 * preview yet.
	 */
	private boolean surfaceReady;

	/**
	 * True when the device reports any camera; it does not check that one can be opened.
	 */
	public static boolean isCameraEnabled() {
		return Camera.getNumberOfCameras() > 0;
	}

	@Override
	protected View createView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.layout_camera_mirror, null);
		surfaceView = ViewUtils.findView(view, R.id.sv_camera_mirror);
		surfaceView.getHolder().addCallback(this);
		View close = ViewUtils.findView(view, R.id.btn_close_mirror);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		return view;
	}

	@Override
	public void show() {
		super.show();
		// isVisible skips the camera when super.show left the layer hidden, and camera == null
		// keeps a repeated show from opening the camera twice.
		if (isVisible() && camera == null) {
			openCamera();
			if (surfaceReady) {
				startPreview();
			}
		}
	}

	@Override
	public void hide() {
		super.hide();
		releaseCamera();
	}

	private void openCamera() {
		// Stays 0 when the loop finds no front camera, so the first camera is used.
		cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			e.printStackTrace();
			camera = null;
		}
		if (camera == null) {
			ToastUtil.showToast(R.string.tip_camera_unavailable);
			// hide runs releaseCamera, which does nothing here because camera is null.
			hide();
		}
	}

	private void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			// The orientation is set on every start, so a rotation reported through surfaceChanged
			// is picked up.
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.setDisplayOrientation(getDisplayOrientation());
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The rotation that makes the preview upright on the current display; the front camera is
	 * mirrored by the system, hence its own formula.
	 */
	private int getDisplayOrientation() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int degrees = 0;
		switch (wm.getDefaultDisplay().getRotation()) {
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
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front camera mounted at 270 on a display rotated 90 gives (270 + 90) %
			// 360 = 0, then (360 - 0) % 360 = 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Example: a back camera mounted at 90 on an unrotated display gives (90 - 0 + 360) % 360
		// = 90.
		return (info.orientation - degrees + 360) % 360;
	}

	private void releaseCamera() {
		if (camera != null) {
			// The preview is stopped before release. Clearing the field lets the next show open
			// the camera again.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			// The preview is stopped and started again so the new surface size and the current
			// display rotation apply.
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			// Only the preview stops; the camera stays open until hide, and the next
			// surfaceCreated restarts the preview.
			camera.stopPreview();
		}
	}

	@Override
	public LayoutParams getLayoutParams() {
		LayoutParams p = FloatWindowUtils.createParams();
		// Focusable, so Back reaches the view's key listener.
		p.flags = LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		// Placed at the origin and sized to the whole screen.
		p.x = 0;
		p.y = 0;
		p.width = LayoutParams.MATCH_PARENT;
		p.height = LayoutParams.MATCH_PARENT;
		return p;
	}
}
