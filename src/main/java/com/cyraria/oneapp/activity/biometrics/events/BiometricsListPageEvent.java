/*
 * Event that carries a result code and a target fragment type for the biometrics list page. Its
 * constants name the codes it uses, in the tens for face actions and the twenties for fingerprint
 * actions.
 */
package com.cyraria.oneapp.activity.biometrics.events;

import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.models.events.BaseFragmentEvent;

public class BiometricsListPageEvent extends BaseFragmentEvent {
    public static final int NEW_FACE_ENTRY = 10;
    public static final int VERIFY_FACE = 11;

    public static final int NEW_FINGERPRINT_ENTRY = 20;
    public static final int VERIFY_FINGERPRINT = 21;

    public BiometricsListPageEvent(int resultCode, FragmentType fragmentType) {
        super(resultCode, fragmentType);
    }
}
