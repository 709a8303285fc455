// Stand-in for IddkIrisQuality of the IriShield (EvbeFen) iris camera SDK for Android (device
// software, not available here). Only the members the app and the Iddk2000Apis stand-in use.
package com.evbefen.iddk.android;

/**
 * Quality of a captured iris image, both scores 0..100: the total score (how clear and sharp the
 * iris texture is) and the usable area (the share of the iris not hidden by lids, lashes or
 * reflections).
 */
public class IddkIrisQuality {

	private final byte totalScore;
	private final byte usableArea;

	public IddkIrisQuality(byte totalScore, byte usableArea) {
		this.totalScore = totalScore;
		this.usableArea = usableArea;
	}

	public byte getTotalScore() {
		return totalScore;
	}

	public byte getUsableArea() {
		return usableArea;
	}
}
