package com.evbefen.driver;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

/**
 * Debugging logs
 *
 */
public class UsbLog {
	/**
	 * Bit mask of LEVEL_* values; 0 accepts every level, otherwise a message is written only if
	 * its level shares a bit with this mask.
	 */
	static int logLevel = 0;
	public static boolean enableLog = false;
	private static final String LOG_PATH = "/evbefen/logs/";	/* EvbeFen application folder path */
	public static final String TAG = "USB Controller";
	public static final int LEVEL_ALL = 0;
	public static final int LEVEL_DRIVER = 1;
	public static final int LEVEL_FIRMWARE = 2;
	public static final int LEVEL_IDDK = 4;
	public static final int LEVEL_APPLICATION= 8;
	
	/**
	 * Write debugging log to Log Cat.
	 * @param msg - the debugging logs will be displayed on Log Cat.
	 */
	public static void writeToLogCat(Object msg)
	{
		// Nothing reaches Log Cat unless logging has been enabled, so the status messages in
		// writeToFile and clearFile are silent by default.
		if(enableLog)
			Log.d(TAG, "-->" + msg + "<--");
	}
	
	/**
	 * Write debugging log to the log file.
	 * @param msg - the debugging logs will be written to the log file.
	 * @param level - log level
	 */
	public static void writeToFile(Object msg, int level)
	{
		/* Do not print the debugging logs if <code>enableLog</code> is false */
		if(!enableLog)
			return;
		/* Only take log with level set */
		if((logLevel != 0) && (level&logLevel) == 0)
			return;
		Calendar calendar = Calendar.getInstance();		
		
		/* Get the log file name */
		int date = calendar.get(Calendar.DATE);
		// Calendar.MONTH is zero-based, so a log written in the first month gets "_0_" in its file
		// name.
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.HOUR is the 12-hour clock, so morning and afternoon entries share the same hour
		// values.
		int hour = calendar.get(Calendar.HOUR);
		int minute= calendar.get(Calendar.MINUTE);
		int second= calendar.get(Calendar.SECOND);
		// Despite the name this is the directory path; one file per day is kept under it.
		String fileName =  Environment.getExternalStorageDirectory().getPath() + LOG_PATH; //path          
		// Example: the 5th day of the fourth month of 2024 gives "Log_5_3_2024.txt".
		String filePath = fileName  + "Log_" + date + "_"  
			+ month + "_"   + year + ".txt";  //file name
		
		File logDirectory = new File(fileName); //log directory
		if(!logDirectory.exists())
		{
			writeToLogCat("LOG_PATH not existed !");
			if(!logDirectory.mkdirs()) 
			{
				writeToLogCat("Failed to create log directory !");
				return;
			}
			else writeToLogCat("Create log directory ok !");
		}
		
		
		//if directory has exist, write log file
		try
		{
			File logFile = new File(filePath); //log file
			if(!logFile.exists())
			{
				// A failed create is only reported; the append below still runs and lands in the
				// catch if the file cannot be opened.
				if(!logFile.createNewFile())
				{
					writeToLogCat("Cannot create file!");
				}
			}
			
			// Opened in append mode so each call adds one line to the day's file.
			FileOutputStream fos = new FileOutputStream(logFile, true);
			OutputStreamWriter outputStream = new OutputStreamWriter(fos);
			
			//write log
			outputStream.append(hour + ":" + minute + ":" + second + ":" + msg + "\n");
			// Closing the writer flushes the line; the later fos.close() is then repeated on an
			// already closed stream.
			outputStream.close();
			fos.close();
		}
		catch(Exception e)
		{
			// Any I/O failure is swallowed so logging can never throw into the caller.
			writeToLogCat("Failed to create log file !");
		}		
	}
	
	/**
	 * Truncates today's log file to zero length, only when logging is enabled and the file already
	 * exists.
	 */
	public static void clearFile()
	{
		/* Do not print the debugging logs if <code>enableLog</code> is false */
		if(!enableLog)
			return;
		
		Calendar calendar = Calendar.getInstance();
		
		/* Get the log file name */
		int date = calendar.get(Calendar.DATE);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		String fileName =  Environment.getExternalStorageDirectory().getPath() + LOG_PATH; //path          
		String filePath = fileName + "Log_" + date + "_"  + month + "_"   + year + ".txt";  //file name
		
		File logDirectory = new File(fileName); //log directory
		writeToLogCat(fileName);
		if(!logDirectory.exists())
			return;
		
		
		try
		{
			File logFile = new File(filePath); //log file
			writeToLogCat(filePath);
			if(logFile.exists())
			{				
				// Opening with append false truncates the file; closing without writing leaves it
				// empty.
				FileOutputStream fos = new FileOutputStream(logFile, false);
				OutputStreamWriter outputStream = new OutputStreamWriter(fos);
				
				//clear file
				outputStream.close();
				fos.close();
				writeToLogCat("Clear log file successfully!");
			}
		}
		catch(Exception e)
		{
			writeToLogCat("Failed to clear log file !");
		}		
	}
	
	/**
	 * Turn off the logging.
	 */
	public static void disableLog()
	{
		enableLog = false;
	}
	
	
	public static void enableLog()
	{
		enableLog = true;
	}
}
