package com.evbefen.iddk.android;

/**
 * Contains comparison result for identification and verification between an enrolled 
 * record and the captured sample in enrollId and comparisonDistance, respectively.
 */
public class IddkComparisonResult 
{
	private String 	enrollId;
	private float	comparisonDistance;
	
	/**
	 * Constructor of IddkComparisonResult 
	 */
	public IddkComparisonResult() {
		// Defaults to an empty ID and zero distance rather than null.
		this.enrollId 			= "";
		this.comparisonDistance = 0.0f;
	}

	/**
	 * Constructor of IddkComparisonResult 
	 */
	public IddkComparisonResult( String enrollId, float compareDist) {
		// Both values are stored as given, with no check on the ID or the range of the distance.
		this.enrollId 			= enrollId;
		this.comparisonDistance = compareDist;
	}
	
	/**
	 * Get enroll ID
	 * @return enroll ID, it may be file name of record
	 */
	public String getEnrollId() {
		return enrollId;
	}

	/**
	 * Set enroll ID
	 * @param enrollId enroll ID, it may be file name of record
	 */
	public void setEnrollId( String enrollId ) {
		this.enrollId = enrollId;
	}	
	
	/**
	 * Set enroll ID. It is same as IddkComparisonResult.setEnrollId( )
	 */
	public void setID( String enrollId ) {
		// Writes the same field as setEnrollId, so either setter can be used.
		this.enrollId = enrollId;
	}
	
	/**
	 * Get comparison difference distance between enrolled record and captured bitmap.
	 * It is applied for only verification.
	 * @return difference distance
	 */
	public float getDistance() {
		return comparisonDistance;
	}

	/**
	 * Set comparison difference distance between enrolled record and captured bitmap.
	 * @param distance difference distance
	 */
	public void setDistance( float distance ) {
		this.comparisonDistance = distance;
	}
}
