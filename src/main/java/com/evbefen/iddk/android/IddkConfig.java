package com.evbefen.iddk.android;

/**
 * 
 * Configuration data for open device, detect device, load calibration...
 */
public class IddkConfig 
{
	private boolean			enableLog;
	private int				uartBaudrate;
	private	IddkCommStd		commStd;
	private	boolean			resetOnOpenDevice;
	private boolean			uartFlowControl;
	
	/**
	 * Constructor of IddkConfig
	 */
	public IddkConfig() {
		this.enableLog			= false;
		this.uartBaudrate 		= 0;
		// A fresh USB standard object, so setCommStd(int) and setInitValues can update it in
		// place.
		this.commStd			= new IddkCommStd();
		this.resetOnOpenDevice	= false;
		this.uartFlowControl	= false;
	}

	/**
	 * Constructor of IddkConfig with detailed parameters.
	 * @param newCommStd		Communication standard.
	 * @param newEnableLog		Enable/disable collecting log.
	 * @param newUartBaudrate	UART baudrate.
	 */
	public IddkConfig( IddkCommStd newCommStd, boolean newEnableLog, int newUartBaudrate ) {
		this.enableLog			= newEnableLog;
		this.uartBaudrate 		= newUartBaudrate;
		// The object is kept as given, not copied, so later changes made through this config also
		// show in the caller's instance.
		this.commStd			= newCommStd;
		this.resetOnOpenDevice	= false;
		this.uartFlowControl	= false;
	}

	/**
	 * Constructor of IddkConfig with detailed parameters.
	 * @param newCommStd		Communication standard.
	 * @param newEnableLog		Enable/disable collecting log.
	 * @param newUartBaudrate	UART baudrate.
	 */
	public IddkConfig( int newCommStd, boolean newEnableLog, int newUartBaudrate ) {
		this.enableLog			= newEnableLog;
		this.uartBaudrate 		= newUartBaudrate;
		// An invalid number is printed by IddkCommStd and leaves that object at its own default.
		this.commStd			= new IddkCommStd( newCommStd );
		this.resetOnOpenDevice	= false;
		this.uartFlowControl	= false;
	}
	
	/**
	 * Constructor of IddkConfig with detailed parameters.
	 * @param newCommStd		Communication standard.
	 * @param newEnableLog		Enable/disable collecting log.
	 * @param newUartBaudrate	UART baudrate.
	 * @param newResetOnOpenDevice	Reset device on opening device.
	 * @param newUartFlowControl	UART flow control.
	 */
	public IddkConfig( int newCommStd, boolean newEnableLog, int newUartBaudrate, boolean newResetOnOpenDevice, boolean newUartFlowControl ) {
		this.enableLog			= newEnableLog;
		this.uartBaudrate 		= newUartBaudrate;
		this.commStd			= new IddkCommStd( newCommStd );
		this.resetOnOpenDevice	= newResetOnOpenDevice;
		this.uartFlowControl	= newUartFlowControl;
	}
	
	/**
	 * Set init values for this structure.
	 * @param newCommStd		Communication standard.
	 * @param newEnableLog		Enable/disable collecting log.
	 * @param newUartBaudrate	UART baudrate.
	 */
	public void setInitValues( int newCommStd, boolean newEnableLog, int newUartBaudrate )
	{
		this.enableLog			= newEnableLog;
		this.uartBaudrate 		= newUartBaudrate;
		// Updates the existing IddkCommStd in place. An invalid value is ignored there, so the old
		// standard stays while the other fields still change.
		this.commStd.setValue( newCommStd );
		// This overload always clears reset-on-open and flow control.
		this.resetOnOpenDevice	= false;
		this.uartFlowControl	= false;
	}

	/**
	 * Set init values for this structure.
	 * @param newCommStd		Communication standard.
	 * @param newEnableLog		Enable/disable collecting log.
	 * @param newUartBaudrate	UART baudrate.
	 * @param newResetOnOpenDevice	Reset device on opening device.
	 * @param newUartFlowControl	UART flow control.
	 */
	public void setInitValues( int newCommStd, boolean newEnableLog, int newUartBaudrate, boolean newResetOnOpenDevice, boolean newUartFlowControl )
	{
		this.enableLog			= newEnableLog;
		this.uartBaudrate 		= newUartBaudrate;
		this.commStd.setValue( newCommStd );
		this.resetOnOpenDevice	= newResetOnOpenDevice;
		this.uartFlowControl	= newUartFlowControl;
	}
	
	/**
	 * Get communication standard (USB, UART)
	 * @return communication standard
	 */
	public IddkCommStd getCommStd( ) {
		return commStd;
	}

	/**
	 * Set communication standard (USB, UART)
	 */
	public void setCommStd( IddkCommStd commStd ) {
		// Replaces the held object; it is not copied.
		this.commStd = commStd;
	}

	/**
	 * Set communication standard (USB, UART)
	 */
	public void setCommStd( int commStd ) {
		// Changes the held object in place, so any other holder of the same IddkCommStd sees the
		// new value too.
		this.commStd.setValue( commStd );
	}
	
	/**
	 * Is log enabled?
	 * @return true or false
	 */
	public boolean isEnableLog( ) {
		return enableLog;
	}

	/**
	 * Enable/Disable collecting log
	 */
	public void setEnableLog( boolean enableLog ) {
		this.enableLog = enableLog;
	}

	/**
	 * Set UART baudrate
	 */
	public void setUartBaudrate( int uartBaudrate ) {
		this.uartBaudrate = uartBaudrate;
	}

	/**
	 * Get UART baudrate
	 * @return	baudrate
	 */
	public int getUartBaudrate( ) {
		return uartBaudrate;
	}

	/**
	 * Is device reset on opening?
	 * @return	true to reset
	 */
	public boolean isResetOnOpenDevice( ) {
		return resetOnOpenDevice;
	}

	/**
	 * Enable or disable reset device when opening device
	 * @param enable true to reset, otherwise false
	 */
	public void setResetOnOpenDevice( boolean enable ) {
		this.resetOnOpenDevice = enable;
	}

	/**
	 * Is UART flow control enabled?
	 * @return	true to enable
	 */
	public boolean isUartFlowControl( ) {
		return uartFlowControl;
	}

	/**
	 * Enable or disable UART flow control
	 * @param enable true to enable, otherwise false
	 */
	public void setUartFlowControl( boolean enable ) {
		this.uartFlowControl = enable;
	}
}
