/*
 * Event posted from the commodity list. The state says whether a commodity was picked or the user
 * moved to the wallets or the summary screen.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class CommodityListEvent extends BaseFragmentEvent
{
    public static final int GOTO_WALLETS = 1;
    public static final int COMMODITY_SELECTED = 2;
    /**
     * The state codes are not contiguous: 30 leaves the lower numbers for the item-level codes.
     */
    public static final int GOTO_SUMMARY = 30;

    public CommodityListEvent(int state)
    {
        super(state);
    }

    public CommodityListEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public CommodityListEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public CommodityListEvent(int state, String message)
    {
        super(state, message);
    }
}
