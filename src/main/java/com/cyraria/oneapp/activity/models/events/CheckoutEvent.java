/*
 * Event posted from checkout. The state says whether checkout has finished, whether a slip should
 * be printed, or whether a new sale should be started.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class CheckoutEvent extends BaseFragmentEvent
{
    public static final int CHECKOUT_COMPLETED = 2;
    public static final int PRINT_CHECKOUT_SLIP = 3;
    public static final int NEW_SALES = 4;

    public CheckoutEvent(int state)
    {
        super(state);
    }

    public CheckoutEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public CheckoutEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public CheckoutEvent(int state, String message)
    {
        super(state, message);
    }
}
