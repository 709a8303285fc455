// Stand-in for IddkDataBuffer of the IriShield (EvbeFen) iris camera SDK for Android (device
// software, not available here). Only the members the app and the Iddk2000Apis stand-in use.
package com.evbefen.iddk.android;

/**
 * A byte buffer handed to or filled by the SDK, e.g. an iris template. The array is held by
 * reference.
 */
public class IddkDataBuffer {

	private byte[] data;

	public IddkDataBuffer() {
		this.data = null;
	}

	public IddkDataBuffer(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
