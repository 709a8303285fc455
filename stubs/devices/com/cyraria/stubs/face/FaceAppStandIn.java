// Stands in for the face-recognition app (package com.cyraria.onebiometrics), another program the
// app starts by intent: installs it in Robolectric's package manager and builds the result it hands
// back. Not part of the app.
package com.cyraria.stubs.face;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;

public final class FaceAppStandIn {

	public static final String PACKAGE = "com.cyraria.onebiometrics";
	public static final String ACTION = PACKAGE + ".FACE_RECOGNITION";

	private FaceAppStandIn() {
	}

	/** Installs the face app (version code given) with its FACE_RECOGNITION screen. */
	public static void install(Context context, long versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.setLongVersionCode(versionCode);
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		shadowOf(context.getPackageManager()).installPackage(info);
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = PACKAGE;
		resolve.activityInfo.name = PACKAGE + ".FaceRecognitionActivity";
		resolve.activityInfo.applicationInfo = info.applicationInfo;
		resolve.filter = new IntentFilter(ACTION);
		// the app asks for the screen by its action alone or within the package
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION).setPackage(PACKAGE), resolve);
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), resolve);
	}

	/**
	 * The app's answer to a request: the face it captured ({@code capturedTemplate}), its best
	 * similarity with the templates it was given, the given template it matched (null when none
	 * reaches the request's minimum similarity), and the caller's additional data echoed back. With
	 * no templates given, it is a registration and the captured template is all it returns.
	 */
	public static Intent result(Intent request, byte[] capturedTemplate, float similarity) {
		Intent result = new Intent();
		result.putExtra("resultTemplate", capturedTemplate);
		result.putExtra("resultTemplateType", "RRFace_V1");
		result.putExtra("similarity", similarity);
		result.putExtra("additionalData", request.getSerializableExtra("additionalData"));
		@SuppressWarnings("unchecked")
		ArrayList<byte[]> given = (ArrayList<byte[]>) request.getSerializableExtra("bioTemplates");
		float minimum = request.getFloatExtra("minimumSimilarity", 0f);
		if (given != null && !given.isEmpty() && similarity >= minimum)
			result.putExtra("verifiedTemplate", given.get(0));
		return result;
	}
}
