/*
 * Supplies callers with the current Location and the LocationHelper that provides it.
 */
package com.cyraria.oneapp.activity.sales.interfaces;

import com.cyraria.oneapp.components.LocationHelper;
import com.cyraria.oneapp.entities.Location;

public interface ILocationDataProvider {
    Location getLocationData();
    LocationHelper getLocationHelper();
}
