/*
 * Event posted when the NFC read after checkout finishes or fails. It carries the related Sales
 * object, and its single constructor leaves the message field null.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.entities.Sales;

public class ReadNFCForPostCheckoutEvent extends BaseFragmentEvent
{
    public static final int COMPLETE = 1;
    public static final int ERROR = 2;

    public Sales sales;

    public ReadNFCForPostCheckoutEvent(int state, Sales sales, FragmentType type)
    {
        super(state, type);
        this.sales = sales;
    }
}
