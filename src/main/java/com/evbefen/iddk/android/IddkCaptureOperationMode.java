package com.evbefen.iddk.android;

/**
 * Capture operation mode allows the OEM to differentiate between the two methods
 * of capture possible.<br><br>
 * Normally when triggering a capture, the OEM is not aware whether the capture 
 * was initiated by the end-user or started automatically by the sensor.
 */
public class IddkCaptureOperationMode extends IddkValue {
	// auto generated default SerialVersionUID
	private static final long serialVersionUID = 1360826667806852924L;
	
	public static final int	IDDK_AUTO_CAPTURE					=	0x01;
	public static final int	IDDK_OPERATOR_INITIATED_AUTO_CAPTURE	=	0x02;
	
	/**
	 * The only values the constructor and setValue accept.
	 */
	private int [] usableIndex = { IDDK_AUTO_CAPTURE, IDDK_OPERATOR_INITIATED_AUTO_CAPTURE };
	
	/**
	 * Constructor of IddkCaptureOperationMode
	 */
	public IddkCaptureOperationMode( ) {
		// Auto capture is the default mode.
		value = IDDK_AUTO_CAPTURE;
	}
	
	/**
	 * Constructor of IddkCaptureOperationMode
	 * @param value
	 */
	public IddkCaptureOperationMode( int value ) {
		// If the check throws, the exception is only printed and value is not assigned here.
		try {
			isIndexUsable( usableIndex, value,  "IddkCaptureOperationMode invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Capture operation mode can be one of following<br>
	 * IDDK_AUTO_CAPTURE = 1<br>
	 * IDDK_OPERATOR_INITIATED_AUTO_CAPTURE = 2
	 */
	@Override
	public void setValue( int value ) {
		// An invalid value is printed and ignored, so the previous mode is kept.
		try {
			isIndexUsable( usableIndex, value,  "IddkCaptureOperationMode invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		String result = "";
		switch( value ) {
			case IDDK_AUTO_CAPTURE: 
				result = "IDDK_AUTO_CAPTURE"; 
				break;				
			case IDDK_OPERATOR_INITIATED_AUTO_CAPTURE:
				result = "IDDK_OPERATOR_INITIATED_AUTO_CAPTURE";
				break;
			default: 							
				result = "Invalid value";     
				break;
		}
		return result;
	}
}
