/*
 * Event posted when an NFC card read, made for the activity list, either completes or fails. Only
 * the state code is added to the base class.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class ReadNFCForActivityListEvent extends BaseFragmentEvent
{
    public static final int COMPLETE = 1;
    public static final int ERROR = 2;

    public ReadNFCForActivityListEvent(int state)
    {
        super(state);
    }

    public ReadNFCForActivityListEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public ReadNFCForActivityListEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public ReadNFCForActivityListEvent(int state, String message)
    {
        super(state, message);
    }
}
