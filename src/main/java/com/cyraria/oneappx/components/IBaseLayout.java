/*
 * Contract shared by the base activity and its helper: location access, GPS validation and the
 * content frame.
 */
package com.cyraria.oneappx.components;

import android.view.ViewGroup;

import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.util.UIException;

public interface IBaseLayout {
    Location getLoc();
    void setLoc(Location loc);
    boolean validateGPS() throws UIException;
    ViewGroup getContentView();
}
