/*
 * Event posted from the e-voucher item list. It carries one state code, ITEM_SELECTED; anything
 * else the receiver needs must travel in the base class's message or sender fields.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class EVoucherItemListEvent extends BaseFragmentEvent
{
    public static final int ITEM_SELECTED = 2;

    public EVoucherItemListEvent(int state)
    {
        super(state);
    }

    public EVoucherItemListEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public EVoucherItemListEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public EVoucherItemListEvent(int state, String message)
    {
        super(state, message);
    }
}
