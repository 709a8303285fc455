/*
 * Event posted from the action menu. It adds one state code, and each constructor simply forwards
 * to the matching BaseFragmentEvent constructor.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class ActionMenuEvent extends BaseFragmentEvent
{
    /**
     * State code for the QR entry in the menu.
     */
    public static final int ACTION_QR = 1;

    public ActionMenuEvent(int state)
    {
        super(state);
    }

    public ActionMenuEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public ActionMenuEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public ActionMenuEvent(int state, String message)
    {
        super(state, message);
    }
}
