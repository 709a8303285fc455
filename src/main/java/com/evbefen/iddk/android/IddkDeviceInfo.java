/*
 * Holds the identity and version details of a device as a mutable record, with the product ID kept
 * as an IddkProductId object and each other field as a plain string or int. Three constructors
 * fill it from defaults, from a ready product ID object, or from a raw int, and setInitValues
 * refills an existing instance. The int-based product ID setters update the held object in place,
 * while setProductId(IddkProductId) swaps the reference, so code that kept the object from
 * getProductId sees the former changes but not the latter.
 */
package com.evbefen.iddk.android;

public class IddkDeviceInfo 
{
	private IddkProductId	productID; 
	private String			productName; 
	private int				deviceTypeID; 
	private String			serialNumber; 
	private int				propertyFlag; 
	private int				kernelVersion; 
	private int				kernelRevision; 
	private int				deviceFeatures;
	
	/**
	 * Constructor of IddkDeviceInfo
	 */
	public IddkDeviceInfo( ) 
	{
		// Starts with a fresh product ID object rather than null, so setInitValues and
		// setProductId(int) can call setValue on it right away; strings start empty and numbers at
		// zero.
		this.productID 			= new IddkProductId( ); 
		this.productName 		= ""; 
		this.deviceTypeID 		= 0; 
		this.serialNumber 		= ""; 
		this.propertyFlag 		= 0; 
		this.kernelVersion 		= 0; 
		this.kernelRevision 	= 0; 
		this.deviceFeatures 	= 0;
	}

	/**
	 * Constructor of IddkDeviceInfo with detailed parameters.
	 */
	public IddkDeviceInfo( IddkProductId newProductId, String newProductName, int newDeviceTypeID, String newSerialNumber, int newPropertyFlag, 
				int newKernelVersion, int newKernelRevision, int newDeviceFeatures )
	{
		// Keeps the caller's object itself, so later changes through either reference affect both;
		// passing null leaves productID null, and the int-based setters then throw
		// NullPointerException.
		this.productID 			= newProductId; 
		this.productName 		= newProductName; 
		this.deviceTypeID 		= newDeviceTypeID; 
		this.serialNumber 		= newSerialNumber; 
		this.propertyFlag 		= newPropertyFlag; 
		this.kernelVersion 		= newKernelVersion; 
		this.kernelRevision 	= newKernelRevision; 
		this.deviceFeatures 	= newDeviceFeatures;
	}

	/**
	 * Constructor of IddkDeviceInfo with detailed parameters and a raw product ID value.
	 */
	public IddkDeviceInfo( int newProductId, String newProductName, int newDeviceTypeID, String newSerialNumber, int newPropertyFlag, 
				int newKernelVersion, int newKernelRevision, int newDeviceFeatures )
	{
		this.productID 			= new IddkProductId( newProductId ); 
		this.productName 		= newProductName; 
		this.deviceTypeID 		= newDeviceTypeID; 
		this.serialNumber 		= newSerialNumber; 
		this.propertyFlag 		= newPropertyFlag; 
		this.kernelVersion 		= newKernelVersion; 
		this.kernelRevision 	= newKernelRevision; 
		this.deviceFeatures 	= newDeviceFeatures;
	}
	
	/**
	 * Set init values for this structure.
	 */
	public void setInitValues( int newProductId, String newProductName, int newDeviceTypeID, String newSerialNumber, int newPropertyFlag, 
			int newKernelVersion, int newKernelRevision, int newDeviceFeatures )
	{
		// Writes into the existing product ID object instead of replacing it, so productID must be
		// non-null here.
		this.productID.setValue( newProductId );
		this.productName 		= newProductName; 
		this.deviceTypeID 		= newDeviceTypeID; 
		this.serialNumber 		= newSerialNumber; 
		this.propertyFlag 		= newPropertyFlag; 
		this.kernelVersion 		= newKernelVersion; 
		this.kernelRevision 	= newKernelRevision; 
		this.deviceFeatures 	= newDeviceFeatures;
	}

	/**
	 * Returns the live object, not a copy.
	 */
	public IddkProductId getProductId() {
		return productID;
	}
	public void setProductId( IddkProductId productID ) {
		this.productID = productID;
	}
	public void setProductId( int productIDValue ) {
		this.productID.setValue( productIDValue );
	}
	
	public String getProductName() {
		return productName;
	}
	public void setProductName( String newProductName ) {
		this.productName = newProductName;
	}
	
	public int getDeviceTypeID() {
		return deviceTypeID;
	}
	public void setDeviceTypeID( int newDeviceTypeID ) {
		this.deviceTypeID = newDeviceTypeID;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber( String serialNumber ) {
		this.serialNumber = serialNumber;
	}
	
	public int getPropertyFlag() {
		return propertyFlag;
	}
	public void setPropertyFlag( int propertyFlag ) {
		this.propertyFlag = propertyFlag;
	}
	
	public int getKernelVersion() {
		return kernelVersion;
	}
	public void setKernelVersion( int kernelVersion ) {
		this.kernelVersion = kernelVersion;
	}
	
	public int getKernelRevision() {
		return kernelRevision;
	}
	public void setKernelRevision( int kernelRevision ) {
		this.kernelRevision = kernelRevision;
	}

	public int getDeviceFeatures() {
		return deviceFeatures;
	}
	public void setDeviceFeatures( int deviceFeatures ) {
		this.deviceFeatures = deviceFeatures;
	}
}
