/*
 * Gives access to a BiometricsDataHolder and a way to reset it.
 */
package com.cyraria.oneapp.activity.interfaces;

import com.cyraria.oneapp.activity.models.BiometricsDataHolder;

public interface IBiometricsDataHolder {

    public BiometricsDataHolder getBiometricsDataHolder();

    public void resetBiometricsDataHolder();
}
