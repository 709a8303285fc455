package com.evbefen.iddk.android;

/**
 * Iris sensor can be connected with the host device through USB, UART .
 */
public class IddkCommStd extends IddkValue {
	// auto generated default SerialVersionUID
	private static final long serialVersionUID = 1360826667806852922L;
	
	
	public static final int	IDDK_COMM_USB		=	0x01;
	public static final int	IDDK_COMM_UART		=	0x02;
	
	/**
	 * The only values the constructor and setValue accept.
	 */
	private int [] usableIndex = { IDDK_COMM_USB, IDDK_COMM_UART };

	/**
	 * Constructor of IddkCommStd
	 */
	public IddkCommStd( ) {
		// USB is the default communication standard.
		value = IDDK_COMM_USB;
	}
	
	/**
	 * Constructor of IddkCommStd
	 * @param value
	 */
	public IddkCommStd( int value ) {
		// If the check throws, the exception is only printed and value is not assigned here.
		try {
			isIndexUsable( usableIndex, value,  "IddkCommStd invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set communication standard as one of followings:<br>
	 * IDDK_COMM_USB<br>
	 * IDDK_COMM_UART
	 */
	@Override
	public void setValue( int value ) {
		// An invalid value is printed and ignored, so the previous standard is kept.
		try {
			isIndexUsable( usableIndex, value,  "IddkCommStd invalid value !" );
			this.value = value;	
			
		} catch ( IddkException e ) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String result = "";
		switch( value ) {
			case IDDK_COMM_USB:				
				result = "IDDK_COMM_USB";  
				break;				
			case IDDK_COMM_UART:
				result = "IDDK_COMM_UART";
				break;
			default: 							
				result = "Invalid value";   
				break;
		}
		return result;
	}
}
