/*
 * Event posted by the commodity amount picker. The state says whether the user confirmed with OK
 * or backed out with CANCEL; the constructors add nothing beyond the base class.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class CommodityAmountSelectionEvent extends BaseFragmentEvent
{
    public static final int OK = 1;
    public static final int CANCEL = 2;

    public CommodityAmountSelectionEvent(int state)
    {
        super(state);
    }

    public CommodityAmountSelectionEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public CommodityAmountSelectionEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public CommodityAmountSelectionEvent(int state, String message)
    {
        super(state, message);
    }
}
