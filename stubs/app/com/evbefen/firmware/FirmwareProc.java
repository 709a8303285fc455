// Stand-in for FirmwareProc of the IriShield (EvbeFen) iris camera SDK for Android (device
// software, not available here). Only the member FirmwareThread calls.
package com.evbefen.firmware;

import com.evbefen.iddk.android.HIRICAMM;

/**
 * A piece of firmware work that FirmwareThread runs on its own thread. Long-running work should
 * check FirmwareThread.isThreadRunning() to stop early.
 */
public interface FirmwareProc {

	/**
	 * Runs the work.
	 * @param params the parameters given to FirmwareThread.startThread
	 * @param deviceHandle the device the work is for
	 */
	void Invoke(Object params, HIRICAMM deviceHandle);
}
