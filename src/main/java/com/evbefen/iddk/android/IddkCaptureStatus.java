package com.evbefen.iddk.android;

/**
 * Capture status provides an indication of the status or progress of the capture.<br><br>
 * The following values are defined:<br>
 * <li>IDDK_IDLE</li>
 * The context has not been initialized yet
 * <li>IDDK_READY</li>
 * The context is initialized and ready to perform capture.
 * <li>IDDK_CAPTURING</li>
 * Capture is processing.
 * <li>IDDK_COMPLETE</li>
 * Capture is complete.
 * <li>IDDK_ABORT</li>
 * Capture aborted.
 * If an error occurs, the capture status will return this value.
 */
public class IddkCaptureStatus extends IddkValue {
	// auto generated default SerialVersionUID
	private static final long serialVersionUID = 1360826667806852926L;
	
	/**
	 * Codes are not contiguous: there is no 4, so 4 is rejected by the check and prints as
	 * "Invalid value".
	 */
	public static final int IDDK_IDLE 		= 0;
	public static final int IDDK_READY 		= 1;
	public static final int IDDK_CAPTURING 	= 2;
	public static final int IDDK_COMPLETE 	= 3;
	public static final int IDDK_ABORT 		= 5;
	
	/**
	 * The only values the constructor and setValue accept.
	 */
	private int [] usableIndex = { IDDK_IDLE, IDDK_READY, IDDK_CAPTURING, IDDK_COMPLETE, IDDK_ABORT };
	
	/**
	 * Constructor of IddkCaptureStatus
	 */
	public IddkCaptureStatus( ) {
		// A new status starts as idle.
		value = IDDK_IDLE;
	}
	
	/**
	 * Constructor of IddkCaptureStatus
	 * @param value
	 */
	public IddkCaptureStatus( int value ) {
		// If the check throws, the exception is only printed and value is not assigned here.
		try {
			isIndexUsable( usableIndex, value,  "IddkCaptureStatus invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set capture status as one of following:<br>
	 * IDDK_IDLE<br>
	 * IDDK_READY<br>
	 * IDDK_CAPTURING<br>
	 * IDDK_COMPLETE<br>
	 * IDDK_ABORT
	 */
	@Override
	public void setValue( int value ) {
		// An invalid status is printed and ignored, so the previous status is kept.
		try {
			isIndexUsable( usableIndex, value,  "IddkCaptureStatus invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		String result = "";
		switch( value ) {
			case IDDK_IDLE: 	  result = "IDDK_IDLE";      break;
			case IDDK_READY: 	  result = "IDDK_READY";     break;
			case IDDK_CAPTURING:  result = "IDDK_CAPTURING"; break;
			case IDDK_COMPLETE:   result = "IDDK_COMPLETE";  break;
			case IDDK_ABORT:	  result = "IDDK_ABORT";     break;
			default: 			  result = "Invalid value";  break;
		}
		return result;
	}
}
