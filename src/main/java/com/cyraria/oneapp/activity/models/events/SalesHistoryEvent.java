/*
 * Event posted from the sales history screens. It separates starting a new sale, picking a history
 * item, and the back and print actions of the sale-line detail view.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class SalesHistoryEvent extends BaseFragmentEvent
{
    public static final int NEW_SALES_PRESSED = 1;
    public static final int SALES_LINE_DETAIL_BACKPRESS = 2;
    public static final int SALES_LINE_DETAIL_PRINT_DETAILED_REPORT = 3;


    /**
     * The state codes are not contiguous: 11 sets item selection apart from the detail-view codes
     * 2 and 3.
     */
    public static final int SALES_ITEM_SELECTED = 11;

    public SalesHistoryEvent(int state)
    {
        super(state);
    }

    public SalesHistoryEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public SalesHistoryEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public SalesHistoryEvent(int state, String message)
    {
        super(state, message);
    }
}
