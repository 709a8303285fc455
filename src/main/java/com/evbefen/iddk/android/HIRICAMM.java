package com.evbefen.iddk.android;

/**
 * HIRICAMM represents to a handle of opened device.
 */
public final class HIRICAMM
{
	private int 	handle;
	
	/**
	 * Constructor of HIRICAMM
	 */
	public HIRICAMM( ) {
		super( );
		// -1 marks a handle that has not been set.
		this.handle	= -1;
	}
	
	/**
	 * Constructor of HIRICAMM
	 * @param handle	Handle to set
	 */
	public HIRICAMM( int handle ) {
		super( );
		this.handle	= handle;
	}

	/**
	 * Constructor of HIRICAMM
	 * @param srcHandle	HIRICAMM to copy
	 */
	public HIRICAMM( HIRICAMM srcHandle ) {
		// A null source gives the same -1 handle as the no-argument constructor.
		if ( srcHandle == null )
			this.handle = -1;
		else
			this.handle = srcHandle.handle;
	}
	
	/**
	 * Get current value of handle.
	 * @return Handle value
	 */
	public int getHandle() {
		return handle;
	}

	/**
	 * Set new value of handle.
	 * @param newHandle
	 */
	public void setHandle( int newHandle ) {
		this.handle = newHandle;
	}
	
	/**
	 * Compare input HIRICAMM variable to current one. Return true when equals.
	 */
	@Override
	public boolean equals(Object o)
    {
		// Two instances are equal when their handle numbers match, even if they are different
		// objects.
		return ( ( o != null) && ( o instanceof HIRICAMM ) &&  ( handle == ((HIRICAMM)o).handle ) );
    }
}
