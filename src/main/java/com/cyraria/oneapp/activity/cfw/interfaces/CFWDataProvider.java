/*
 * Gives CFW screens shared access to the data holder, location helper and location data, and a way
 * to reset that data.
 */
package com.cyraria.oneapp.activity.cfw.interfaces;

import com.cyraria.oneapp.activity.cfw.models.CFWDataHolder;
import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.entities.Location;

public interface CFWDataProvider {
    CFWDataHolder getDataHolder();
    LocationHelper getLocationHelper();
    Location getLocationData();
    void resetData();
}
