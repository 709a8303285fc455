/*
 * Constants naming USB request codes; FirmwareProtocol polls USB_GET_SLEEPING_STATUS when waking
 * the device before each command.
 */
package com.evbefen.driver;

public interface UsbRequestCode {

	/**
	 * Standard USB Requests
	 * 	
	 */
    public static final int USB_DEVICE_CLEAR_FEATURE		= 0x01;
    public static final int USB_DEVICE_GET_VERSION			= 0x02;
    public static final int USB_DEVICE_SOFT_RESET    		= 0x01;

    /** Extended Commands for Power Management*/
    public static final int USB_GET_SLEEPING_STATUS			= 0xE0;
 	public static final int USB_GET_REAL_VERSION			= 0xE1;	
}
