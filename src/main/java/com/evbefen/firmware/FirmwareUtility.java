package com.evbefen.firmware;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareUtility 
{
	/**
	 * Convert 4 byte data array into integer value.
	 * <br> This method expects input byte array size not less than 4 to convert.
	 * 
	 * @param value 4 byte data array to convert
	 * @return integer
	 */
	public static int convertToInteger( byte[] value )
	{
		// Reads the first 4 bytes as a little-endian int, e.g. {0x01, 0x00, 0x00, 0x00} gives 1
		// and {0x00, 0x01, 0x00, 0x00} gives 256. Bytes past the fourth are ignored; fewer than 4
		// bytes makes getInt throw BufferUnderflowException.
		ByteBuffer length = ByteBuffer.wrap( value );
		length.order( ByteOrder.LITTLE_ENDIAN );
		
		return length.getInt();
	}
	
	/**
	 * Save binary bytes to file
	 * 
	 * @param filePath 	file path to save
	 * @param binData	binary bytes
	 * @return true if successful, otherwise false
	 */
	public static boolean saveBin( String filePath, byte[] binData )
	{
		// Any exception, including a null path or data or a failed open or write, is reported only
		// as false.
		try {
			File file = new File( filePath );
		    FileOutputStream fos = new FileOutputStream(file);
		    fos.write(binData);
		    fos.flush();
		    fos.close();	
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the length of a null terminated byte array. 
	 * If buf is null, method returns 0. 
	 * Otherwise, the string's length will be returned.
	 * 
	 * @param buf null terminated byte array.
	 * @return integer
	 */
	public static int getStrLen( byte[] buf )
	{
		if ( buf == null )
			return 0;
		
		int length = 0;
		// length counts bytes before the first zero byte; with no zero byte it ends as buf.length.
		// An empty array gives 0.
		for ( int i = 0; i < buf.length; i++, length++ ) {
			if ( buf[i] == '\0' )
				 break;
		}
		return length;
	}
}
