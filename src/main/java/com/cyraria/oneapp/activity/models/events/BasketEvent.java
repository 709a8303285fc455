/*
 * Event posted from the basket screen. The state tells the receiver whether the user went back,
 * went to checkout, or changed the basket contents.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class BasketEvent extends BaseFragmentEvent
{
    public static final int BACK = 1;
    public static final int CHECKOUT = 3;
    public static final int CHANGED = 4;

    public BasketEvent(int state)
    {
        super(state);
    }

    public BasketEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public BasketEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public BasketEvent(int state, String message)
    {
        super(state, message);
    }
}
