/*
 * Print command event: the state holds one of the COMMAND_ codes, copyNo a copy number, and the
 * optional button string becomes the message.
 */
package com.cyraria.oneapp.events;

public class PrintControlEvent extends BaseEvent {

    public static final int COMMAND_START_POST_SALES_SLIP_PRINT = 100;

    public static final int COMMAND_START_DETAILED_DAY_REPORT = 200;
    public static final int COMMAND_START_DAY_REPORT = 300;
    public static final int COMMAND_START_DETAILED_REPORT = 400;
    public static final int COMMAND_START_SUMMARIZED_DAY_REPORT = 500;

    public int copyNo;

    public PrintControlEvent(int message) {
        super(message);
    }

    public PrintControlEvent (int message, int copyNo) {
        super(message);
        this.copyNo = copyNo;
    }

    /**
     * The String is passed first because BaseEvent's two-argument constructor takes the message,
     * then the state.
     */
    public PrintControlEvent (int message, int copyNo, String button) {
        super(button,message);
        this.copyNo = copyNo;
    }

    /**
     * Only message and copyNo are set here, so state stays 0, which matches none of the COMMAND_
     * codes.
     */
    public PrintControlEvent (int copyNo, String button) {
        super(button);

        this.copyNo = copyNo;
    }
}
