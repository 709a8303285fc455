/*
 * Lists the task statuses, each with a text resource, a background drawable resource and a byte
 * index used to store the status. byIndex turns an index back into a status, and isOpen reports
 * which statuses count as open.
 */
package com.cyraria.oneapp.entities;

import com.cyraria.oneapp.core.R;

public enum RRC2TaskStatus2 {
    NotVisited(R.string.rrc2_task_status_not_visited, R.drawable.background_rounded_red, (byte) 0),
    Visited(R.string.rrc2_task_status_visited, R.drawable.background_rounded_green_700, (byte) 2),
    Cancelled(R.string.rrc2_task_status_cancelled, R.drawable.background_rounded_grey_700,
            (byte) 3);

    final int messageTextResourceId;
    final int bgColorRes;
    final byte index;

    RRC2TaskStatus2(int messageTextResourceId, int bgColorRes, byte index) {
        this.messageTextResourceId = messageTextResourceId;
        this.bgColorRes = bgColorRes;
        this.index = index;
    }

    public byte getIndex() {
        return index;
    }

    /**
     * Only indexes 0, 2 and 3 are in use; any other value, for example 1, throws
     * IllegalStateException rather than returning null.
     */
    public static RRC2TaskStatus2 byIndex(byte statusIndex) {
        switch (statusIndex) {
            case 0:
                return NotVisited;
            case 2:
                return Visited;
            case 3:
                return Cancelled;
            default:
                throw new IllegalStateException("Unknown task type index " + statusIndex);
        }
    }

    /**
     * Only NotVisited is open; Visited and Cancelled are both closed.
     */
    public boolean isOpen() {
        switch (this) {
            case NotVisited:
                return true;
            case Visited:
            case Cancelled:
                return false;
            default:
                throw new IllegalStateException("Unknown task type " + this);
        }
    }

    public int getMessageTextResourceId() {
        return messageTextResourceId;
    }

    public int getBgColorRes() {
        return bgColorRes;
    }
}
