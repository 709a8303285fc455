package com.evbefen.iddk.android;

public class IddkDeviceConfig 
{
	private byte	encryptionMode;
	private boolean	enableDeduplication;
	private float	deduplicationThreshold;
	private float	authenThreshold;
	private boolean supervisedEnrollment;
	private boolean	dataClosure;
	private boolean enableStream;
	private byte	streamScale;
	private byte	streamFormat;
	private byte	compressionQuality;
	private int		baudrate;
	private byte	flowControl;
	private boolean	checkImageMargin;
	float leftRightRatio;
	float topBottomRatio;
	private boolean enableDeepsleepInterrupt;
	private byte	sleepMode;
	private short	sleepTimeout;
	private byte[]	reserved;	
		
	/**
	 * Constructor of IddkDeviceConfig
	 */
	public IddkDeviceConfig( ) 
	{
		this.encryptionMode			= 0; 
		this.enableDeduplication	= false;
		this.deduplicationThreshold	= 0.0f;
		this.authenThreshold		= 0.0f;
		this.supervisedEnrollment	= false;
		this.dataClosure			= false; 
		this.enableStream			= false;
		this.streamScale			= 0;
		this.streamFormat			= 0;
		this.compressionQuality		= 0;
		this.baudrate				= 0;
		this.flowControl			= 0;
		this.checkImageMargin		= false;
		this.leftRightRatio			= 0.0f;
		this.topBottomRatio			= 0.0f;
		this.enableDeepsleepInterrupt	= false;
		this.sleepMode				= 0;
		// Sleep timeout defaults to 10; every other numeric field starts at zero.
		this.sleepTimeout			= 10;
		// The reserved block is always 12 zero bytes here.
		this.reserved				= new byte[12];
	}

	/**
	 * Constructor of IddkDeviceConfig with detailed parameters.
	 */
	public IddkDeviceConfig( byte newEncryptionMode, boolean newEnableDeduplication, float newDeduplicationThreshold, float newAuthenThreshold,
				boolean newSuperviseEnrollment, boolean newDataClosure, boolean newEnableStream, byte newStreamScale, byte newStreamFormat,
				byte newCompressionQuality, int newBaudrate, byte newFlowControl, boolean newCheckImageMargin, float newLeftRightRatio, float newTopBottomRatio,
				boolean newEnableDeepsleepInterrupt, byte newSleepMode, short newSleepTimeout, byte[] newReserved )
	{
		this.encryptionMode			= newEncryptionMode; 
		this.enableDeduplication	= newEnableDeduplication;
		this.deduplicationThreshold	= newDeduplicationThreshold;
		this.authenThreshold		= newAuthenThreshold;
		this.supervisedEnrollment	= newSuperviseEnrollment;
		this.dataClosure			= newDataClosure; 
		this.enableStream			= newEnableStream;
		this.streamScale			= newStreamScale;
		this.streamFormat			= newStreamFormat;
		this.compressionQuality		= newCompressionQuality;
		this.baudrate				= newBaudrate;
		this.flowControl			= newFlowControl;
		this.checkImageMargin		= newCheckImageMargin;
		this.leftRightRatio			= newLeftRightRatio;
		this.topBottomRatio			= newTopBottomRatio;
		this.enableDeepsleepInterrupt = newEnableDeepsleepInterrupt;
		this.sleepMode				= newSleepMode;
		this.sleepTimeout			= newSleepTimeout;
		
		// The reserved copy is normalised to exactly 12 bytes.
		int copyLen	= 12;
		this.reserved = new byte[12];
		
		// Clears the array first, so a null or short input leaves zeros in the unfilled slots.
		for ( int i = 0; i < 12; i++ ) this.reserved[i] = 0x0;
		
		if ( newReserved != null ) {
			// A short input is zero-padded, e.g. 5 bytes fill slots 0 to 4 and leave slots 5 to 11
			// zero. Input longer than 12 is cut to its first 12 bytes.
			if ( newReserved.length < 12 ) copyLen = newReserved.length;
			for ( int i = 0; i < copyLen; i++ ) this.reserved[i] = newReserved[i];
		}
	}
	
	/**
	 * Set init values for this structure.
	 */
	public void setInitValues( byte newEncryptionMode, boolean newEnableDeduplication, float newDeduplicationThreshold, float newAuthenThreshold,
			boolean newSuperviseEnrollment, boolean newDataClosure, boolean newEnableStream, byte newStreamScale, byte newStreamFormat,
			byte newCompressionQuality, int newBaudrate, byte newFlowControl, boolean bCheckImageMargin, float fLeftRightRatio,
			float fTopBottomRatio, boolean bEnableDeepSleep, byte nSleepMode, short nSleepTimeout, byte[] newReserved )
	{
		this.encryptionMode			= newEncryptionMode; 
		this.enableDeduplication	= newEnableDeduplication;
		this.deduplicationThreshold	= newDeduplicationThreshold;
		this.authenThreshold		= newAuthenThreshold;
		this.supervisedEnrollment	= newSuperviseEnrollment;
		this.dataClosure			= newDataClosure; 
		this.enableStream			= newEnableStream;
		this.streamScale			= newStreamScale;
		this.streamFormat			= newStreamFormat;
		this.compressionQuality		= newCompressionQuality;
		this.baudrate				= newBaudrate;
		this.flowControl			= newFlowControl;
		this.checkImageMargin		= bCheckImageMargin;
		this.leftRightRatio			= fLeftRightRatio;
		this.topBottomRatio			= fTopBottomRatio;
		this.enableDeepsleepInterrupt = bEnableDeepSleep;
		this.sleepMode				= nSleepMode;
		this.sleepTimeout			= nSleepTimeout;
		
		// The same 12-byte normalisation as the constructor: a fresh array every time, so the
		// caller's array is never kept.
		int copyLen	= 12;
		this.reserved = new byte[12];
		
		for ( int i = 0; i < 12; i++ ) this.reserved[i] = 0x0;
		
		if ( newReserved != null ) {
			// A short input is zero-padded; bytes past the twelfth are dropped.
			if ( newReserved.length < 12 ) copyLen = newReserved.length;
			for ( int i = 0; i < copyLen; i++ ) this.reserved[i] = newReserved[i];
		}
	}

	public boolean isEnableDeepsleepInterrupt() {
		return enableDeepsleepInterrupt;
	}

	public void setEnableDeepsleepInterrupt(boolean enableDeepsleepInterrupt) {
		this.enableDeepsleepInterrupt = enableDeepsleepInterrupt;
	}

	public byte getSleepMode() {
		return sleepMode;
	}

	public void setSleepMode(byte sleepMode) {
		this.sleepMode = sleepMode;
	}

	public short getSleepTimeout() {
		return sleepTimeout;
	}

	public void setSleepTimeout(short sleepTimeout) {
		this.sleepTimeout = sleepTimeout;
	}

	public byte[] getReservedData() {
		// Returns the held array itself, so writes to it change this config.
		return reserved;
	}

	public void setReservedData(byte[] newReserved) {
		// Unlike the constructor and setInitValues, this stores the array as given: it is neither
		// copied nor sized to 12, and null is kept.
		this.reserved = newReserved;
	}	
	
	/**
	 * Encryption mode contains EncryptionForce.
	 */
	public byte getEncryptionMode() {
		return encryptionMode;
	}
	
	/**
	 * Encryption mode contains EncryptionForce or EncryptionNone.
	 * @param newEncryptionMode
	 */
	public void setEncryptionMode(byte newEncryptionMode) {
		this.encryptionMode = newEncryptionMode;
	}
	
	/**
	 * Is deduplication enabled? If true, a check against repetition of enrollment will be performed.
	 */
	public boolean isEnableDeduplication() {
		return enableDeduplication;
	}
	
	/**
	 * Enable or disable deduplication. If true, a check against repetition of enrollment will be performed.
	 * @param enableDeduplication
	 */
	public void setEnableDeduplication(boolean enableDeduplication) {
		this.enableDeduplication = enableDeduplication;
	}
	
	/**
	 * Deduplication score threshold. It is a distance between an enrolled record and the captured sample.
	 * Deduplication score threshold is inverse proportion to accuracy and in reverse relation with false accept rate (FAR).
	 * Value range: 0.0f - 1.0f
	 */
	public float getDeduplicationThreshold() {
		return deduplicationThreshold;
	}
	
	/**
	 * Set deduplication score threshold. It is a distance between an enrolled record and the captured sample.
	 * Deduplication score threshold is inverse proportion to accuracy and in reverse relation with false accept rate (FAR).
	 * Value range: 0.0f - 1.0f
	 * @param newDeduplicationThreshold
	 */
	public void setDeduplicationThreshold(float newDeduplicationThreshold) {
		this.deduplicationThreshold = newDeduplicationThreshold;
	}
	
	/**
	 * Threshold for verification between the user's enrolled record and the captured sample.
	 * Authen score threshold is inverse proportion to accuracy and in reverse relation with false accept rate (FAR).
	 * Value range: 0.0f - 1.0f
	 */
	public float getAuthenThreshold( ) {
		return authenThreshold;
	}

	/**
	 * Threshold for verification between the user's enrolled record and the captured sample.
	 * Authen score threshold is inverse proportion to accuracy and is in reverse relation with false accept rate (FAR).
	 * Value range: 0.0f - 1.0f
	 * @param newAuthenThreshold
	 */
	public void setAuthenThreshold( float newAuthenThreshold ) {
		this.authenThreshold = newAuthenThreshold;
	}
	
	/**
	 * Is supervised enrollment enabled? If true, the enrollment will be supervised.
	 */
	public boolean isSupervisedEnrollment( ) {
		return supervisedEnrollment;
	}

	/**
	 * Enable or disable supervised enrollment. If true, the enrollment will be supervised.
	 * @param newSuperviseEnrollment
	 */
	public void setSuperviseEnrollment( boolean newSuperviseEnrollment ) {
		this.supervisedEnrollment = newSuperviseEnrollment;
	}
	
	/**
	 * Is enabled no more users on the device?
	 */
	public boolean isDataClosure( ) {
		return dataClosure;
	}

	/**
	 * Enable or disable no more users on the device.
	 * @param newDataClosure
	 */
	public void setDataClosure( boolean newDataClosure ) {
		this.dataClosure = newDataClosure;
	}
	
	/**
	 * Is enabled stream of device?
	 */
	public boolean isEnableStream() {
		return enableStream;
	}

	/**
	 * Enable or disable stream of device.
	 * @param newEnableStream
	 */
	public void setEnableStream(boolean newEnableStream) {
		this.enableStream = newEnableStream;
	}
	
	/**
	 * Get stream scale of device.
	 */
	public byte getStreamScale( ) {
		return streamScale;
	}

	/**
	 * Set stream scale of device.
	 * @param newStreamScale
	 */
	public void setStreamScale( byte newStreamScale ) {
		this.streamScale = newStreamScale;
	}
	
	/**
	 * Get stream format of device.
	 */
	public byte getStreamFormat( ) {
		return streamFormat;
	}

	/**
	 * Set stream format of device.
	 * @param newStreamFormat
	 */
	public void setStreamFormat( byte newStreamFormat ) {
		this.streamFormat = newStreamFormat;
	}
	
	public byte getCompressionQuality( ) {
		return compressionQuality;
	}

	public void setCompressionQuality( byte compressionQuality ) {
		this.compressionQuality = compressionQuality;
	}
	
	public int getBaudrate( ) {
		return baudrate;
	}

	public void setBaudrate( int newBaudrate ) {
		this.baudrate = newBaudrate;
	}

	public byte getFlowControl( ) {
		return flowControl;
	}

	public void setFlowControl( byte newFlowControl ) {
		this.flowControl = newFlowControl;
	}

	public boolean isCheckImageMargin( ) {
		return checkImageMargin;
	}
	public void setCheckImageMargin( boolean newCheckImageMargin ) {
		this.checkImageMargin = newCheckImageMargin;
	}

	public float getLeftRightRatio( ) {
		return leftRightRatio;
	}
	public void setLeftRightRatio( float newLeftRightRatio ) {
		this.leftRightRatio = newLeftRightRatio;
	}

	public float getTopBottomRatio( ) {
		return topBottomRatio;
	}
	public void setTopBottomRatio( float newTopBottomRatio ) {
		this.topBottomRatio = newTopBottomRatio;
	}
}
