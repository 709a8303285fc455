package com.evbefen.firmware;

import com.evbefen.driver.UsbDataObject;
import com.evbefen.driver.UsbLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareData {

	public static final float MATCHING_MIN_THRESHOLD = 0.8f;
	public static final float MATCHING_MAX_THRESHOLD = 1.1f;
	
	/**
	 * Largest template size in bytes that these buffers are sized for.
	 */
	public static final int IDDK_TEMPL_MAX_SIZE = 32256;
	public static final int IDDK_GAL_MAX_SIZE	= 5000;	
	public static final int IRIC_ID_SIZE		= 32;
	public static final int DEFAULT_IO_TIMEOUT	= 10;
	public static final int DEFAULT_DATA_BUFFER_SIZE = 700416;
	public static final int COMMAND_BLK_SIZE	= 76;
	
	/* Compression options */
    public static final byte  IDDK_COMPRESS_RATIO = 0x01;
    public static final byte  IDDK_COMPRESS_QUALITY = 0x02;
    public static final byte  IDDK_COMPRESS_SIZE 	= 0x03;
    
	
	/**
	 * Wire layout, little-endian: BLOCK header (8) + command code (2) + result code (2) +
	 * CommandBlk (76) = 88 bytes.
	 */
	public static class COMDBLK
	{
                public static final int SIZE = 88;	
		BLOCK blkHeader;
		short bCommandCode;
		short bResultCode;
		/**
		 * Fixed 76-byte payload; fill and parse routines always copy exactly this many bytes.
		 */
		byte[] CommandBlk = new byte[COMMAND_BLK_SIZE];		
		
		public COMDBLK()
		{
			blkHeader = new BLOCK();
			blkHeader.iLength = 0;
			blkHeader.iSignature = 0;
			bCommandCode = 0;
			bResultCode = 0;		
		}		
	}
	
	/**
	 * Wire header: signature then length, each a 4-byte int.
	 */
	public static class BLOCK
	{
		public static final int SIZE = 8;
		
		/* Block signautes */
		int iSignature;
		/* Block size */
		int iLength;
	}
	
	public static class DATABLK
	{
		/**
		 * 8-byte header plus a 4-byte command code.
		 */
		public static final int SIZE = BLOCK.SIZE + 4;
	
		int iSignature;
		int bCommandCode;
		byte[] pData;
	}
	
	public static class FWMatchingMatrx
	{
		/**
		 * 32-byte enroll ID plus a 4-byte float distance.
		 */
		public static final int SIZE = 32 + 4;
		float matchingDis;
		byte[] enrollID = new byte[32];
	}


	
	public static class FWCaptureInput
	{
		/**
		 * Five single bytes plus one short give the 7 bytes.
		 */
		public static final int SIZE = 7;
		/* capture mode */
		byte captureMode;
		byte selectEyeMode;
		byte operationMode;		
		byte enableLeds;		
		byte qualityMode;
		short countForCaptureMode;
		
	}
	
	public static class FWResultImageInput
	{
		Integer imageKind;	/* BEST_FRAME, BEST_INPUT_FACE, BEST_COMP_FACE, IMAGE_STREAM,
									     BEST_FRAME_CHECK */
		Integer imageFormat;		/*  IDDK_FORMAT_NONE,BMP,PGM,PPM,Template.*/
		Integer compressOption; 		/*  IDDK_COMPRESS_RATIO, IDDK_COMPRESS_QUALITY,...... */
		Integer compressValue;		/* depend on compressOption */
		Integer whichEye; 
		
		public void setImageKind(byte imageKind)
		{
			this.imageKind = (int) imageKind;
		}
		
		public void setImageFormat(byte imageFormat)
		{
			this.imageFormat = (int) imageFormat;
		}
		
		public void setCompressOption(byte compressOption)
		{
			this.compressOption = (int) compressOption;
		}
		
		public void setCompressValue(byte compressValue)
		{
			this.compressValue = (int) compressValue;
		}
		
		public void setWhichEye(byte whichEye)
		{
			this.whichEye = (int) whichEye;
		}

		/**
		 * Writes the fields into data and returns the byte count used; imageKind, imageFormat and
		 * compressValue must be non-null.
		 */
		public int toByteArray(byte[] data, boolean isExceedsISO){
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			buffer.put(imageKind.byteValue());
			buffer.put(imageFormat.byteValue());
			
			// With a compress option set, the value goes as a 4-byte int; without one, as a single
			// byte, so the layout is 3 or 7 bytes before whichEye.
			if( compressOption!=null ){
				buffer.put(compressOption.byteValue());
				buffer.putInt(compressValue);
			} else {
				buffer.put(compressValue.byteValue());
			}
			
			// whichEye is written only when isExceedsISO is true and must then be non-null.
			if( isExceedsISO != false )
				buffer.put(whichEye.byteValue());
			
			return buffer.position();
		}
	}
	
	public static class FWResultIsoImageInput
	{
		Integer isoRevision;	
		Integer imageKind;		
		Integer imageFormat;		
		Integer compressOption; 		
		Integer compressValue;		 
		Integer eyeSubtype;
		byte[] captureDateTime;
		
		public void setIsoRevision(byte isoRevision)
		{
			this.isoRevision = (int)isoRevision;
		}
		
		public void setImageKind(byte imageKind)
		{
			this.imageKind = (int)imageKind;
		}
		
		public void setImageFormat(byte imageFormat)
		{
			this.imageFormat = (int)imageFormat;
		}
		
		public void setCompressOption(byte compressOption)
		{
			this.compressOption = (int)compressOption;
		}
		
		public void setCompressValue(int compressValue)
		{
			this.compressValue = compressValue;
		}
		
		public void setEyeSubtypeValue(byte eyeSubtype)
		{
			this.eyeSubtype = (int)eyeSubtype;
		}
		 
		public void setCaptureDateTime(byte[] datetime)
		{
			this.captureDateTime = datetime;
		}

		/**
		 * Same rule for compressValue as FWResultImageInput; eyeSubtype and captureDateTime are
		 * appended only when set.
		 */
		public int toByteArray(byte[] data){
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			buffer.put(isoRevision.byteValue());
			buffer.put(imageKind.byteValue());
			buffer.put(imageFormat.byteValue());
			if( compressOption!=null ){
				buffer.put(compressOption.byteValue());
				buffer.putInt(compressValue);
			} else {
				buffer.put(compressValue.byteValue());
			}			
			
			if( eyeSubtype!=null ){
				buffer.put(eyeSubtype.byteValue());
			}
			
			if( captureDateTime!=null ){
				buffer.put(captureDateTime);
			}
			
			return buffer.position();
		}
	}
	

	public static class FWStreamHeader
	{		
		/**
		 * 1 + 4 + 4 + 1 bytes.
		 */
		public static final int SIZE = 10;
		/* Stream format : 0 - raw data ; 1 - JPEG compression */
		byte streamFormat; 
		/* image width */
		int imageWidth; 
		/* image height */
		int imageHeight; 
		/* current operation's status */
		byte captureStatus; 		
	}	
	
	public static class FWSdkInitParams
	{		
		/**
		 * One byte per option.
		 */
		public static final int SIZE = 3;
		/* Whether the boot and the runtime firmware images should
		 * be removed from flash memory.
		 */  
		byte removeFlash;
		/* Whether the mainIrexFile and appletIrexFile should be used. */ 
		byte irexOption;
		/* Whether the brdPropFile should be used. */ 
		byte brdOption;			
	}


	
    /**
     * Transfers command block data from the internal command block data
     * structure to a <CODE>UsbDataObject</CODE> data buffer of the specified
     * length.
     * @param commdBlk COMMDBLK structure that contains command block data.
     * @param usbData UsbDataObject structure to which command block data
     * are transferred.
     */
    public static void fillDataFromCommandBlk(COMDBLK commdBlk, UsbDataObject usbData)
    {      
        UsbLog.writeToFile("-->fillDataFromCommandBlk", UsbLog.LEVEL_FIRMWARE);
        
      //java is big-endia, but device is little-endia
        ByteBuffer local_ByteBuffer = ByteBuffer.wrap(usbData.data);
        local_ByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        // Field order and widths must match COMDBLK.SIZE; usbData.data needs at least 88 bytes or
        // put throws BufferOverflowException.
        local_ByteBuffer.putInt(commdBlk.blkHeader.iSignature);
        local_ByteBuffer.putInt(commdBlk.blkHeader.iLength);
        local_ByteBuffer.putShort(commdBlk.bCommandCode);
        local_ByteBuffer.putShort(commdBlk.bResultCode);
        
        local_ByteBuffer.put(commdBlk.CommandBlk,0,COMMAND_BLK_SIZE);
        
        UsbLog.writeToFile("<--fillDataFromCommandBlk", UsbLog.LEVEL_FIRMWARE);
    }
    
    /**
     * Transfers command block data from a UsbDataObject data buffer 
     * of specified length to the internal command block data structure.
     * @param commdBlk COMMDBLK structure to which command block data are transferred.
     * @param usbData UsbDataObject structure that contains command block data.
     */
    public static void fillDataFromUsbDataObject(COMDBLK commdBlk, UsbDataObject  usbData)
    {
        UsbLog.writeToFile("-->fillDataFromUsbDataObject", UsbLog.LEVEL_FIRMWARE);        
       //java is big-endia, but device is little-endia
        ByteBuffer local_ByteBuffer = ByteBuffer.wrap(usbData.data);
        local_ByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        commdBlk.blkHeader.iSignature = local_ByteBuffer.getInt();
        commdBlk.blkHeader.iLength = local_ByteBuffer.getInt();      
        commdBlk.bCommandCode = local_ByteBuffer.getShort();     
        commdBlk.bResultCode = local_ByteBuffer.getShort();
        
        // Copies the 76 bytes after the 12-byte header straight from the backing array; the buffer
        // must hold at least 88 bytes.
        System.arraycopy(local_ByteBuffer.array(), local_ByteBuffer.position(), 
        		commdBlk.CommandBlk, 0, COMMAND_BLK_SIZE);
        
        UsbLog.writeToFile("<--fillDataFromUsbDataObject", UsbLog.LEVEL_FIRMWARE);
    }

}
