/*
 * Runs one FirmwareProc.Invoke with stored params and device handle on this thread, then clears
 * mRunning. startThread sets the fields and calls start(), which a Thread allows only once per
 * instance; stopThread clears mRunning and joins.
 */
package com.evbefen.firmware;

import com.evbefen.driver.UsbLog;
import com.evbefen.iddk.android.HIRICAMM;

public class FirmwareThread extends Thread {

	/**
	 * Passed to stopThread, it joins with no time limit; finalize instead waits up to 10 s.
	 */
	public final static int INFINITE = -1;
	
	private boolean mRunning = false;
		
	private FirmwareProc mProc = null;
	private Object mParams = null;
	private HIRICAMM mDeviceHandle = null;
	
	@Override
	protected void finalize() {
		stopThread(10000);
	}
	
	public FirmwareThread()
	{
		mRunning = false;
	}
	
	@Override
	public void run()
	{
		if(mProc != null && mRunning == true)
			mProc.Invoke(mParams, mDeviceHandle);
		
		mRunning = false;
	}
	
	public boolean isThreadRunning()
	{
		return mRunning;
	}
	
	public void stopThread(int msTimeout)
	{
		if(mRunning == false)
			return;
		
		mRunning = false;
		try {
			if(msTimeout == INFINITE)
				join();
			else
				join(msTimeout);
		} catch (InterruptedException e) {			
			e.printStackTrace();
			UsbLog.writeToFile("Capture thread exception !", UsbLog.LEVEL_FIRMWARE);
		}
	}
	
	public boolean startThread(FirmwareProc proc, Object params, HIRICAMM deviceHandle)
	{
		mRunning = false;
		
		mProc = proc;
		mParams = params;		
		
		mRunning = true;
		
		mDeviceHandle = deviceHandle;
		start();
		return true;
	}
}
