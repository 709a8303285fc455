/*
 * Exception for rejected IDDK values that also logs the caller's message, with a timestamp, to a
 * text file in the working directory.
 */
package com.evbefen.iddk.android;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IddkException extends Exception {

	private static final long serialVersionUID = 30041986;
	
	public IddkException() {
		
	}
	
	public IddkException( String message ) {
		// The superclass gets fixed text, so getMessage never returns the argument; the argument
		// reaches only the log file.
		super( "IDDK Invalid value" );
		
		DateFormat dateFormat 	= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date				= new Date();
		FileWriter oFw			= null;
		BufferedWriter oBw		= null;
		
		// Append the actual detail message with a timestamp to the error log file
		try {
			// Without an append flag, FileWriter replaces the file, so it holds only the latest
			// entry.
			oFw	= new FileWriter( "Iddk1500Errors.txt" );
			oBw	= new BufferedWriter( oFw );
			
			oBw.write( dateFormat.format( date ) + ": " + message.toString() + "\n" );
			oBw.close( );
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
