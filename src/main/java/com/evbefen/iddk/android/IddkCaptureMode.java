package com.evbefen.iddk.android;

/**
 * Capture mode indicates how long the capture will take.<br><br>
 * The following values are defined:
 * <li>IDDK_TIMEBASED<br>
 * Capture will take an indefinite amount of time.</li>
 * <li>IDDK_FRAMEBASED<br>
 * Capture will take a finite amount of time based on number of frames.<br><br>
 * 
 * Time to perform a capture will depend on the capture mode.
 */
public final class IddkCaptureMode extends IddkValue {
	// auto generated default SerialVersionUID
	private static final long serialVersionUID = 1360826667806852923L;
	
	public static final int	IDDK_TIMEBASED 	= 1;
	public static final int	IDDK_FRAMEBASED = 2;
	
	/**
	 * The only values the constructor and setValue accept.
	 */
	private int [] usableIndex = { IDDK_TIMEBASED, IDDK_FRAMEBASED };
	
	/**
	 * Constructor of IddkCaptureMode
	 */
	public IddkCaptureMode( ) {
		// Time-based capture is the default mode.
		value = IDDK_TIMEBASED;
	}
	
	/**
	 * Constructor of IddkCaptureMode
	 * @param value
	 */
	public IddkCaptureMode( int value ) {
		// If the check throws, the exception is only printed and value stays at the IddkValue
		// default rather than being set here.
		try {
			isIndexUsable( usableIndex, value,  "IddkCaptureMode invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set capture mode as one of following:<br>
	 * IDDK_TIMEBASED<br>
	 * IDDK_FRAMEBASED
	 */
	@Override
	public void setValue( int value ) {
		// An invalid value is printed and ignored, so the previous mode is kept.
		try {
			isIndexUsable( usableIndex, value,  "IddkCaptureMode invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		String result = "";
		switch( value ) {
			case IDDK_TIMEBASED:  result = "IDDK_TIMEBASED";  break;
			case IDDK_FRAMEBASED: result = "IDDK_FRAMEBASED"; break;
			default: result = "Invalid value"; break;
		}
		return result;
	}
}
