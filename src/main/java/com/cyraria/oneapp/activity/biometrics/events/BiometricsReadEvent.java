/*
 * Event that carries a result code and a fragment type for the biometrics read flow. Its one named
 * code reports that the biometrics list was acquired.
 */
package com.cyraria.oneapp.activity.biometrics.events;

import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.models.events.BaseFragmentEvent;

public class BiometricsReadEvent extends BaseFragmentEvent {
    public static final int BIOMETRICS_LIST_ACQUIRED = 1;


    public BiometricsReadEvent(int resultCode, FragmentType fragmentType) {
        super(resultCode, fragmentType);
    }
}
