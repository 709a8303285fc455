package com.evbefen.driver;

public class UsbProductId {
	private static final int EvbeFen_VID = 0x1F63;
	
	private final static int ISHIELDMONO_PID = 0XF001;
	private final static int ISHIELDMONO_LONGRANGE_PID = 0XF002;
	private final static int ISHIELDMONO_MULTIMODAL_PID = 0XF014;
	private final static int ISHIELDMONO_MULTIMODAL_LONGRANGE_PID = 0XF015;
	
	private final static int ISHIELDBINO_PID = 0XF005;
	
	/**
	 * Order must match EvbeFen_Names index by index; nameOfDevice relies on that pairing.
	 */
	private static int[] EvbeFen_PIDs = {		
		ISHIELDMONO_PID,
		ISHIELDBINO_PID,
		ISHIELDMONO_LONGRANGE_PID,
		ISHIELDMONO_MULTIMODAL_PID,
		ISHIELDMONO_MULTIMODAL_LONGRANGE_PID
		};
	
	private static String[] EvbeFen_Names = {
		"IriShield M2120",
		"IriShield B2121",
		"IriShield M2121",
		"IriShield Multimodal",
		"IriShield Multimodal"
		};
		
	/**
	 * Check if a USB device is supported.
	 * @param idVend the vendor ID of the USB device being checked.
	 * @param idProd the product ID of the USB device being checked.
	 * @return true if the device is recognized.
	 */
	public static boolean isDeviceSupported(int idVend, int idProd)
	{		
		// A product ID matches only together with the EvbeFen vendor ID.
		if(idVend != EvbeFen_VID)
			return false;
		
		for(int i=0; i<EvbeFen_PIDs.length; i++)
			if(idProd == EvbeFen_PIDs[i]) return true;
	
		return false;
	}
	
	public static int numOfDeviceSupported()
	{
		return EvbeFen_PIDs.length;
	}
	
	public static String nameOfDevice(int idProd)
	{
		// Returns an empty string for a product ID not in the table.
		String deviceName = "";
		for(int i=0; i<EvbeFen_PIDs.length; i++)
		{
			if(idProd == EvbeFen_PIDs[i])
				deviceName = EvbeFen_Names[i];
		}
		return deviceName;
	}
	
	/**
	 * Only the mono, mono long-range and bino IDs have a flag; the multimodal IDs and unknown IDs
	 * give -1.
	 */
	public static int getPropFlag(int idProd)
	{
		switch(idProd)
		{
			case ISHIELDMONO_PID:
			case ISHIELDMONO_LONGRANGE_PID:
				return 0x03000000;
			case ISHIELDBINO_PID:
				return 0x03010000 ;
			
		}
	
		return -1;
	}
	
	public interface IddkProductSeries
	{
		int IDDK_PSERIE_S = 0;
		int IDDK_PSERIE_C = 1;
		int IDDK_PSERIE_N = 2;
	};
	
	public interface IddkProductModal
	{
		int IDDK_PMODAL_MONOCULAR = 0;
		int IDDK_PMODAL_BINOCULAR = 1;
	};
	
	public interface IddkProductFamily
	{
		int IDDK_PFAMILY_F = 0;
		int IDDK_PFAMILY_A = 1;		
	};
	
	public interface IddkProductLine
	{
		int IDDK_PLINE_IRICAMMES = 0;
		int IDDK_PLINE_IRITERMINAL = 1;
		int IDDK_PLINE_COURIER = 2;
		int IDDK_PLINE_SHIELD = 3;
	};	
}
