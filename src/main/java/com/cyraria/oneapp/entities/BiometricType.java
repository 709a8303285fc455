package com.cyraria.oneapp.entities;

/**
 * Enumeration of available biometric types
 */
public enum BiometricType {
	SecugenFP_SG400((byte) 0), // SecuGen fingerprint scan stored as a proprietary 400 bytes record
	SecugenFP_ANSI378((byte) 1), // SecuGen fingerprint scan stored as a 378 bytes ANSI record
	SecugenFP_ISO19794((byte) 2), // SecuGen fingerprint scan stored as 404 bytes ISO record
	EvbefenIris_UNENCRYPTED((byte) 3), // Evbefen scan stored in unencrypted form via term JavaApi.TEMPLATE_PACK_TYPE_NORMAL
	EvbefenIris_ENCRYPTED((byte) 4), // Evbefen scan stored in encrypted form via term JavaApi.TEMPLATE_PACK_TYPE_LT_ENC 
	RRFace_V1((byte) 5);
	
	/**
	 * Stored byte code; fromByteValue depends on each constant having a distinct value.
	 */
	final byte byteValue;
	
	private BiometricType(byte byteValue) {
		this.byteValue = byteValue;
	}

	public byte getByteValue() {
		return byteValue;
	}
	
	/**
	 * Return a BiometricType based on the byte value 
	 */
	public static BiometricType fromByteValue(byte value) {
		for (BiometricType bt:values()) {
			if (bt.byteValue == value) {
				return bt;
			}
		}
		throw new RuntimeException("Unknown biometric value[" + value + "]. please update your application");	
	}
}
