/*
 * Event for fingerprint matching and enrollment. The state tells whether a match succeeded, failed
 * or was cancelled, whether the list of fingerprints was loaded, and whether saving a new
 * fingerprint worked.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class FingerPrintEvent extends BaseFragmentEvent
{
    public static final int MATCH_SUCCESS = 1;
    public static final int MATCH_FAILED = 2;
    public static final int MATCH_CANCELED = 3;
    public static final int FINGERPRINT_LIST_ACQUIRED = 4;
    public static final int FINGERPRINT_NEW_ENTRY = 5;
    public static final int FINGERPRINT_SAVE_SUCCESSFUL = 6;
    public static final int FINGERPRINT_SAVE_FAIL = 7;

    /**
     * fullName and fingerId are filled only by the three-string constructor. All other
     * constructors leave them null.
     */
    public String fullName;
    public String fingerId;

    public FingerPrintEvent(int state)
    {
        super(state);
    }

    public FingerPrintEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public FingerPrintEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public FingerPrintEvent(int state, String message)
    {
        super(state, message);
    }

    /**
     * This constructor leaves the message and sender fields null, so a receiver must not rely on
     * them here.
     */
    public FingerPrintEvent(int state, String fullName, String fingerId)
    {
        super(state);
        this.fullName = fullName;
        this.fingerId = fingerId;
    }
}
