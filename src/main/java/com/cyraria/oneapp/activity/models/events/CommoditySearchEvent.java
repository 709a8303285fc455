/*
 * Event posted by the commodity search. The state tells whether a search was started or called
 * off; any other data travels in the base class's message field.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class CommoditySearchEvent extends BaseFragmentEvent
{
    public static final int SEARCH_TRIGGERED = 1;
    public static final int SEARCH_CANCELED = 2;

    public CommoditySearchEvent(int state)
    {
        super(state);
    }

    public CommoditySearchEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public CommoditySearchEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public CommoditySearchEvent(int state, String message)
    {
        super(state, message);
    }
}
