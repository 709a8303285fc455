/*
 * Three capture levels, none, optional and required, with no attached data.
 */
package com.cyraria.oneapp.entities;

public enum LocationCaptureMode {
	
	none,
	optional,
	required
}
