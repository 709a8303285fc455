/*
 * Drives command and status exchanges with the device through a UsbController. Each execute method
 * sends a wakeup poll, pushes the read timeout, and writes a little-endian 88-byte command block.
 * It then reads a status block and checks its command and result codes. Variants add a data write
 * before the final status, or a data read sized by the status payload. The command and status
 * buffers are fields reused by every exchange, and the execute methods are synchronized on the
 * instance.
 */
package com.evbefen.firmware;

import com.evbefen.driver.UsbController;
import com.evbefen.driver.UsbDataObject;
import com.evbefen.driver.UsbLog;
import com.evbefen.driver.UsbRequestCode;
import com.evbefen.iddk.android.Iddk2000Apis;
import com.evbefen.iddk.android.IddkResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareProtocol {

	
	/* Command block's signatures */
	public final static int SE_COMMAND_SIGNATURE = 0xADDE3201;
	public final static int SE_STATUS_SIGNATURE = 0x9B472E01;
	
	/* Data stream's and fn data's signatures */
	public final static int SE_FN_DATA_SIGNATURE = 0x55555555;		
	public final static int SE_STRM_DATA_SIGNATURE = 0xAAAAAAAA;
	
	/* Real size of COMDBLK */
	private int cmdRealSize = 0;


	/**
	 * Read timeout pushed to the device before each command; it starts as the controller's value.
	 */
	private byte mReadTimeout = 0;
	
	private UsbController mUsbController;
	
	/**
	 * gCmdBlkPtr is filled, then serialized into gCommandBuffer; gStatusBuffer is read, then
	 * parsed into gStatusBlkPtr.
	 */
	public UsbDataObject	gCommandBuffer = null;
	public FirmwareData.COMDBLK	gCmdBlkPtr = null;
	public UsbDataObject	gStatusBuffer = null;
	public FirmwareData.COMDBLK	gStatusBlkPtr = null;	
	
	/* Version that have support PM */
	public int gFirmwareVersion = 0;	
	
	public FirmwareProtocol(UsbController usbController)
	{
		mUsbController = usbController;
		
		cmdRealSize = FirmwareData.COMDBLK.SIZE;
		
		mReadTimeout = mUsbController.getReadTimeout();
			
		gCommandBuffer = new UsbDataObject();
		gCommandBuffer.data = new byte[FirmwareData.COMDBLK.SIZE+16];
		gCommandBuffer.length = cmdRealSize;
		gCmdBlkPtr = new FirmwareData.COMDBLK();		
		
		gStatusBuffer = new UsbDataObject();
		gStatusBuffer.data = new byte[FirmwareData.COMDBLK.SIZE+16];
		gStatusBuffer.length = cmdRealSize;
		gStatusBlkPtr = new FirmwareData.COMDBLK();				
	}
	
	public int getStatusBlkRemainLength()
	{
		// Payload bytes the status header announces beyond the 12 bytes of header and codes:
		// iLength - 88 + 76, so iLength 40 gives 28.
		return gStatusBlkPtr.blkHeader.iLength - FirmwareData.COMDBLK.SIZE + FirmwareData.COMMAND_BLK_SIZE;
	}	
		
	/**
	 * Sets the timeout in milliseconds (ms).  
	 * @param ms 
	 * 			timeout in milliseconds (ms).
	 */
	public void setRxTimeout(byte ms)
	{
		// Only stored; it reaches the device on the next sendCommand.
		mReadTimeout = ms;
	}
	
	/**
	 * Sends the one-byte timeout as the payload of control request 16; any non-negative return
	 * counts as success.
	 */
	private boolean setRxTimeout_ex(byte rxTimeout, int timeout)
	{	
		UsbDataObject usbData = new UsbDataObject();
		usbData.data = new byte[1];
		usbData.length = 1;
		usbData.data[0] = rxTimeout;
		
		/* Request 16 passes the read timeout to the device */
		if(mUsbController.ioclt(16, usbData, timeout) >= 0)
			return true;

		return false;
	}		
	
	public void setCommandBlkData(byte [] src, int length)
	{
		// Arrays longer than 76 are ignored silently; length must not exceed src.length, and bytes
		// past length keep their previous contents.
		if(src.length > FirmwareData.COMMAND_BLK_SIZE)
			return;
		
		System.arraycopy(src, 0, gCmdBlkPtr.CommandBlk, 0, length);
	}
	
	public byte[] getCommandBlkData()
	{
		return gCmdBlkPtr.CommandBlk;
	}
	
	public void getStatusBlkData(byte [] status, int length)
	{
		if(length > FirmwareData.COMMAND_BLK_SIZE || status == null || status.length<length )
			return;
		
		System.arraycopy(gStatusBlkPtr.CommandBlk, 0, status, 0, length);
	}
	
	public byte[] getStatusBlkData()
	{
		return gStatusBlkPtr.CommandBlk;
	}
	
	/**
	 * Returns 0 at once for firmware below FW_VERSION_THAT_HAVE_PM. Otherwise it polls up to 5
	 * times, sleeping 5 ms after each unclean reply; a USB error sets 8, which stays set.
	 */
	public IddkResult sendWakeupSignal(int timeout)
	{
		IddkResult res;
		
		res = new IddkResult(0);
		byte status;
		int  numTries;

		UsbLog.writeToFile("sendWakeupSignal", UsbLog.LEVEL_FIRMWARE);
		
		/* Previous firmware doesn't support power save signal */
		if (gFirmwareVersion < Iddk2000Apis.FW_VERSION_THAT_HAVE_PM) {
			UsbLog.writeToFile("FW does not support PM", UsbLog.LEVEL_FIRMWARE);
			return res;
		}		
		
		numTries = 5;
		
		UsbDataObject usbData = new UsbDataObject();
		usbData.data = new byte[4];
		usbData.length = 4;
	
		// After the first ioctl, data[0] holds the reply, and a retry happens only when it is 1,
		// so every poll sends 1.
		usbData.data[0] = (byte)1;
		do{
			if(mUsbController.ioclt(UsbRequestCode.USB_GET_SLEEPING_STATUS, usbData, timeout)<=0)	
			{				
				res.setValue(8); /* USB I/O error */
			}
			
			status = usbData.data[0];
			
			if( (res.getValue()==0) && (status==0)) {
				UsbLog.writeToFile("wakeup signal sent", UsbLog.LEVEL_FIRMWARE);
				break;
			} else {
				UsbLog.writeToFile("wakeup signal failed "+res.toString(), UsbLog.LEVEL_FIRMWARE);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			

			numTries--;
		} while( (status==1) && (numTries>0));
			
		return res;		
	}
	
	/**
	 * Results of the wakeup and timeout steps are ignored. The header length counts payload plus
	 * 12, so commandSize 7 gives 19, while each transfer is 88 bytes. Returns 0 only when the
	 * write moves exactly gCommandBuffer.length bytes, 10 on a short write, 8 on a negative
	 * return.
	 */
	public IddkResult sendCommand(short commandCode, 
			int commandSize, int timeout)  
	{		
		IddkResult iResult = new IddkResult();
		
		sendWakeupSignal(timeout);
		
		/* Set read timeout at firmware end point (EP_bulkOut, EP_bulkIn) */
		setRxTimeout_ex(mReadTimeout, timeout);				

		/* Format the command block data. */
		gCmdBlkPtr.blkHeader.iSignature = SE_COMMAND_SIGNATURE;		
		/* block header plus command and result codes */
		gCmdBlkPtr.blkHeader.iLength = commandSize + FirmwareData.BLOCK.SIZE + 4;		
		gCmdBlkPtr.bCommandCode = commandCode;
		gCmdBlkPtr.bResultCode = 0;
		
		/* Fill gCmdBlk to gCmdBuffer */
		FirmwareData.fillDataFromCommandBlk(gCmdBlkPtr, gCommandBuffer);
		
		/* Send the command to the device. */
		int usbRet = mUsbController.write(gCommandBuffer, timeout);
		
		if(usbRet >= 0)
		{			
			if(gCommandBuffer.length != usbRet) {
				iResult.setValue(10); /* size error */	
			}
			return iResult;
		}
		
		iResult.setValue(8); /* USB I/O error */	
		return iResult;
	}
	
	/**
	 * A negative read gives 8 and a mismatched command code gives 10; otherwise the device's
	 * result code is returned. For 0, 12296 or 12295, a payload shorter than requireBlockSize
	 * gives 10; e.g. require 4 with iLength 12 leaves 0 bytes.
	 */
	public IddkResult readStatus(short commandCode, 
			int requireBlockSize, int timeout) 
	{		
    	IddkResult iResult = new IddkResult();
		
		/* Read the device's response. */
		int usbRet = mUsbController.read(
				gStatusBuffer, timeout);
		
		if (usbRet >= 0) {
			/* Parse USB data to the command block data structure. */
			FirmwareData.fillDataFromUsbDataObject(gStatusBlkPtr, gStatusBuffer);		
			
			if (gStatusBlkPtr.bCommandCode != commandCode) {
				iResult.setValue(10);
				return iResult;
			}
		} else {
			iResult.setValue(8);
			return iResult;
		}

		iResult.setValue(gStatusBlkPtr.bResultCode);		
		
		if ((0 == iResult.getValue()
				|| 12296 == iResult.getValue()
				|| 12295 == iResult.getValue()) && 
				(requireBlockSize > getStatusBlkRemainLength())) {
			iResult.setValue(10);
			return iResult;
		}		
		
		return iResult;
	}
	
	public synchronized IddkResult executeSimple(short commandCode, int commandSize, int responseSize, int timeout)
        {
		IddkResult iResult = new IddkResult();

                iResult = sendCommand(commandCode, commandSize, timeout);
		if (iResult.getValue() != 0 )
		{
			return iResult;
		}
                iResult = readStatus(commandCode, responseSize, timeout);
		if (iResult.getValue() != 0 )
		{
			return iResult;
		}		
        	return iResult;
        }
	
	/**
	 * Command, then an acknowledging status that must be 0, then the txData write and the final
	 * status checked against responseSize. Only a negative write return fails here.
	 */
	public synchronized IddkResult executeWithInput(short commandCode, int commandSize, int responseSize,
					UsbDataObject txData, int timeout)
	{
		IddkResult iResult = new IddkResult();

                iResult = sendCommand(commandCode, commandSize, timeout);
		if (iResult.getValue() != 0 )
		{
			return iResult;
		}

                iResult = readStatus(commandCode, 0, timeout);
		if (iResult.getValue() != 0 )
		{
			return iResult;
		}

		/* Send the command to the device. */
		int usbRet = mUsbController.write(txData, timeout);

		if(usbRet < 0)
		{
			iResult.setValue(8);
			return iResult;
		}

                iResult = readStatus(commandCode, responseSize, timeout);
		if (iResult.getValue() != 0 )
		{
			return iResult;
		}

        	return iResult;

	}	

	/**
	 * Codes 12296 and 12295 go on like 0 and are returned after the data read. The first
	 * little-endian int of the status payload overwrites rxData.length; 0 or below skips the read.
	 */
	public synchronized IddkResult executeWithOutput(short commandCode, int commandSize, int responseSize,
					UsbDataObject rxData, int timeout)
	{
		IddkResult iResult = new IddkResult();

                iResult = sendCommand(commandCode, commandSize, timeout);
		if (iResult.getValue() != 0 )
		{
			return iResult;
		}
                iResult = readStatus(commandCode, responseSize, timeout);
		if ((iResult.getValue() != 0 )
			&&(iResult.getValue() != 12296 )
			&&(iResult.getValue() != 12295 )   )
		{
			return iResult;
		}

		/* Parse the input stream header. */
		ByteBuffer local_StreamHeaderBbf = ByteBuffer.wrap(gStatusBlkPtr.CommandBlk);
		local_StreamHeaderBbf.order(ByteOrder.LITTLE_ENDIAN);
		
		rxData.length =  local_StreamHeaderBbf.getInt();
		
		if(rxData.length > 0){
			/* Read the device's response. */
			int usbRet = mUsbController.read(rxData, timeout);
			
			if(usbRet < 0)
			{
				iResult.setValue(8);
				return iResult;
			}
		}
        	return iResult;

	}
	
	/**
	 * With txData.length 0, the acknowledge and write steps are skipped; the data read then
	 * follows as in executeWithOutput.
	 */
	public synchronized IddkResult executeWithInputOutput(short commandCode, int commandSize, int responseSize,
					UsbDataObject txData, UsbDataObject rxData, int timeout)
	{
		IddkResult iResult = new IddkResult();

		iResult = sendCommand(commandCode, commandSize, timeout);
		if (iResult.getValue() != 0) {
			return iResult;
		}

		if (txData.length > 0) {
			iResult = readStatus(commandCode, 0, timeout);
			if (iResult.getValue() != 0) {
				return iResult;
			}

			int usbRet = mUsbController.write(txData, timeout);
			if (usbRet < 0) {
				iResult.setValue(8);
				return iResult;
			}
			iResult = readStatus(commandCode, responseSize, timeout);
		}else{
			iResult = readStatus(commandCode, responseSize, timeout);
		}

		if (iResult.getValue() != 0
				&& iResult.getValue() != 12296
				&& iResult.getValue() != 12295) {
			return iResult;
		}

		/* Parse the input stream header. */
		ByteBuffer local_StreamHeaderBbf = ByteBuffer.wrap(gStatusBlkPtr.CommandBlk);
		local_StreamHeaderBbf.order(ByteOrder.LITTLE_ENDIAN);
		rxData.length = local_StreamHeaderBbf.getInt();

		if (rxData.length > 0) {
			int usbRet = mUsbController.read(rxData, timeout);
			if (usbRet < 0) {
				iResult.setValue(8);
				return iResult;
			}
		}
        	return iResult;
	}		
	
	/**
	 * Until set to at least FW_VERSION_THAT_HAVE_PM, sendWakeupSignal sends nothing.
	 */
	public void setFirmwareVersion(int version)
	{
		gFirmwareVersion = version;
	}
}
