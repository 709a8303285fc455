package com.cyraria.oneapp.start;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Robolectric host: gives Environment.getDataDirectory() a fresh folder per run, so the app's
 * databases (data/&lt;package&gt;/databases under it, where the app lists and backs them up) are
 * never written to this machine's /data.
 */
@Implements(Environment.class)
public class ShadowDataEnvironment extends ShadowEnvironment {

	@Implementation
	protected static File getDataDirectory() {
		// createIfNotExists hands back the same folder on every call within a run, so databases
		// opened earlier stay at the path later calls return.
		return RuntimeEnvironment.getTempDirectory().createIfNotExists("android-data").toFile();
	}
}
