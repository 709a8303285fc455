/*
 * Event posted from the e-distribution history screens. State codes are grouped by tens: 1 for
 * starting a new distribution, 20 for picking a sale, 30–32 for the three day-report prints, and
 * 40–41 for the sale-line detail view.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class EDistributionHistoryEvent extends BaseFragmentEvent
{
    public static final int NEW_EDISTRIBUTON_PRESSED = 1;
    public static final int SALES_ITEM_SELECTED = 20;
    public static final int PRINT_DAY_REPORT = 30;
    public static final int PRINT_DETAILED_DAY_REPORT = 31;
    public static final int PRINT_SUMMARIZED_DAY_REPORT = 32;

    /**
     * These codes come from the sale-line detail view rather than from the history list.
     */
    public static final int SALES_LINE_DETAIL_BACKPRESS = 40;
    public static final int SALES_LINE_DETAIL_PRINT_DETAILED_REPORT = 41;

    public EDistributionHistoryEvent(int state)
    {
        super(state);
    }

    public EDistributionHistoryEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public EDistributionHistoryEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public EDistributionHistoryEvent(int state, String message)
    {
        super(state, message);
    }
}
