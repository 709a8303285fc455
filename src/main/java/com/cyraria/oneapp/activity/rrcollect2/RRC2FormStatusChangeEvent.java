/*
 * Event posted on EventBus about an RRC2 form status change; the family actions screen refreshes
 * when the state is 1.
 */
package com.cyraria.oneapp.activity.rrcollect2;

import com.cyraria.oneapp.events.BaseEvent;

public class RRC2FormStatusChangeEvent extends BaseEvent {

    public RRC2FormStatusChangeEvent(String message, int state) {
        super(message, state);
    }

    public RRC2FormStatusChangeEvent(String message) {
        super(message);
    }

    public RRC2FormStatusChangeEvent(int state) {
        super(state);
    }
}
