package com.evbefen.iddk.android;

/**
 * Setting of encryption mode.
 */
public class IddkEncryptionMode extends IddkValue {
	// auto generated default SerialVersionUID
	private static final long serialVersionUID = 6636758462265052515L;
	
	public static final int	IDDK_ENCRYPTION_NONE    =	0;  // Disable encryption
	public static final int	IDDK_ENCRYPTION_FORCE	=	1;	// Force encryption
	
	/**
	 * The only values the constructor and setEncryptionMode accept.
	 */
	private int [] usableIndex = { IDDK_ENCRYPTION_NONE, IDDK_ENCRYPTION_FORCE };

	/**
	 * Constructor of IddkEncryptionMode
	 */
	public IddkEncryptionMode( ) {
		// Encryption is off by default.
		value = IDDK_ENCRYPTION_NONE;
	}
	
	/**
	 * Constructor of IddkEncryptionMode
	 * @param value		Encryption mode to set: IDDK_ENCRYPTION_NONE or IDDK_ENCRYPTION_FORCE
	 */
	public IddkEncryptionMode( int value ) {
		// If the check throws, the exception is only printed and value is not assigned here.
		try {
			isIndexUsable( usableIndex, value,  "IddkEncryptionMode invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Set encryption mode.
	 * @param value		Encryption mode to set: IDDK_ENCRYPTION_NONE or IDDK_ENCRYPTION_FORCE
	 */
	public void setEncryptionMode( int value ) {
		// An invalid mode is printed and ignored, so the previous mode is kept.
		try {
			isIndexUsable( usableIndex, value,  "IddkEncryptionMode invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		String result = "";
		switch( value ) {
			case IDDK_ENCRYPTION_NONE: 	result = "IDDK_ENCRYPTION_NONE";  break;				
			case IDDK_ENCRYPTION_FORCE: result = "IDDK_ENCRYPTION_FORCE"; break;
			default: 					result = "Invalid Encryption Mode"; break;
		}
		return result;
	}
}
