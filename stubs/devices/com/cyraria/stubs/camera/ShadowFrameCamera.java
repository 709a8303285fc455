// Stands in for the phone's back camera (android.hardware.Camera) under Robolectric: a picture taken
// by the app is the frame a test handed in, delivered as the camera's JPEG. Not part of the app;
// registered as a Robolectric shadow (see CameraStandIn).
package com.cyraria.stubs.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's camera (parameters, preview, release) with one change: takePicture stops the
 * preview, as a real camera does, and hands the JPEG callback the frame given to
 * {@link CameraStandIn#handIn} instead of an empty array.
 */
@Implements(Camera.class)
public class ShadowFrameCamera extends ShadowCamera {

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera camera = ReflectionHelpers.getField(this, "realCamera");
		// Callbacks run before this returns; a real camera delivers them later.
		if (shutter != null)
			shutter.onShutter();
		stopPreview();
		if (raw != null)
			raw.onPictureTaken(null, camera);
		if (jpeg != null)
			jpeg.onPictureTaken(CameraStandIn.frame(), camera);
	}
}
