/*
 * Event a fragment posts from the activity list. The state says whether an activity was picked for
 * a normal sale, picked for a fast sale, or the user went back.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class ActivityListEvent extends BaseFragmentEvent
{
    public static final int ACTIVITY_SELECTED = 1;
    public static final int BACK = 2;
    /**
     * A separate code from ACTIVITY_SELECTED, so the receiver can route a fast sale down a
     * different path.
     */
    public static final int ACTIVITY_SELECTED_FOR_FAST_SALES = 3;

    public ActivityListEvent(int state)
    {
        super(state);
    }

    public ActivityListEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public ActivityListEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public ActivityListEvent(int state, String message)
    {
        super(state, message);
    }
}
