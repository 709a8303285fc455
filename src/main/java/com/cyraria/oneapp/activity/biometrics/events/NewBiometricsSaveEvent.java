/*
 * Event that reports saving a new biometric, built from a result code and a fragment type, with an
 * optional message. The codes are 10 for a face save, 20 for a fingerprint save, 30 for complete,
 * 40 for failed, 2 for cancel and 50 for error.
 */
package com.cyraria.oneapp.activity.biometrics.events;

import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.models.events.BaseFragmentEvent;

public class NewBiometricsSaveEvent extends BaseFragmentEvent {
    public static final int NEW_FINGERPRINT_SAVE = 20;
    public static final int NEW_FACE_SAVE = 10;
    public static final int SAVE_COMPLETE = 30;
    public static final int SAVE_FAILED = 40;
    public static final int CANCEL = 2;
    public static final int ERROR = 50;

    public NewBiometricsSaveEvent(int resultCode, FragmentType fragmentType) {
        super(resultCode, fragmentType);
    }

    public NewBiometricsSaveEvent(int resultCode, String message, FragmentType fragmentType) {
        super(resultCode, message, fragmentType);
    }
}
