package com.cyraria.oneapp.entities;

import java.io.Serializable;

/**
 * A captured position. A null coordinate means there was no fix; an accuracy of -1 marks a last
 * known position whose accuracy was not taken from the device.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so a missing fix is null rather than 0.0, which is a real coordinate.
	 */
	public Double latitude;

	public Double longitude;

	public Double altitude;

	/**
	 * In metres.
	 */
	public Float locationAccuracy;

	/**
	 * Optional human-readable description of the place.
	 */
	private String address;

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getAltitude() {
		return altitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public Float getLocationAccuracy() {
		return locationAccuracy;
	}

	/**
	 * Treat -1 as unknown accuracy, not as a distance of -1 metres.
	 */
	public void setLocationAccuracy(Float locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
