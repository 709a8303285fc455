// Stands in for the phone's speaker under Robolectric: every sound the app plays (scanner beeps,
// success and failure tones) is a short clip that plays and ends. Not part of the app; used by tests.
package com.cyraria.stubs.sound;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer refuses a data source it has no media info for; with this installed
 * every source is a 200 ms clip that prepares at once.
 */
public final class SpeakerStandIn {

	private SpeakerStandIn() {
	}

	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}
}
