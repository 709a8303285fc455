package com.cyraria.oneapp.entities;

/**
 * Controls whether a biometric scan is skipped, optional or mandatory.
 */
public enum BiometricScannerMode {

	none, // no biometric may be scanned
	optional, // biometric may be scanned and if negative, there will be 
			  // alternative: passcode
	required // biometric must be scanned and matched
}
