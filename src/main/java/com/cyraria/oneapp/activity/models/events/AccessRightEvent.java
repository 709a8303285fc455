/*
 * Event a fragment posts for access-right outcomes. It adds only a state code to
 * BaseFragmentEvent, and its constructors pass straight to the matching base constructors.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class AccessRightEvent extends BaseFragmentEvent
{
    /**
     * Value used as the event state when loading a beneficiary's basic data fails.
     */
    public static final int BENEFICIARY_BASIC_DATA_ACCESS_FAILED = 1001;

    public AccessRightEvent(int state)
    {
        super(state);
    }

    public AccessRightEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public AccessRightEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public AccessRightEvent(int state, String message)
    {
        super(state, message);
    }
}
