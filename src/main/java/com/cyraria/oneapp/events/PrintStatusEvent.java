/*
 * Printer status event whose state is one of the codes below. It can also carry raw status bytes,
 * a failure flag or a text message, depending on the constructor used.
 */
package com.cyraria.oneapp.events;

public class PrintStatusEvent extends BaseEvent {

    public final static int NO_DEVICE_FOUND = 3;

    public final static int PRINTING_TAKING_LONGER = 1;

    public final static int STATUS_RECEIVED = 10;

    public final static int MAIN_OPERATION_STARTED = 7;

    public final static int MAIN_OPERATION_FINISHED = 8;

    public final static int MAIN_OPERATION_FAILED = 9;

    public static final int FONT_UPLOAD_STARTED = 41;

    public static final int FONT_UPLOAD_FINISHED = 42;

    public static final int FONT_UPLOAD_FAILED = 43;

    public final static int LOGO_UPLOAD_STARTED = 51;

    public final static int LOGO_UPLOAD_FINISHED = 52;

    public final static int LOGO_UPLOAD_FAILED = 53;

    public static final int PRINTING_STARTED = 61;

    public static final int PRINTING_FINISHED = 62;

    public static final int PRINTING_FAILED = 63;

    /**
     * Stays null unless the three-argument constructor supplies bytes.
     */
    public byte[] statusBytes = null;
    public boolean isFail = false;

    public PrintStatusEvent(int status) {
        super(status);
    }

    public PrintStatusEvent(int status, byte[] statusBytes, boolean isFail) {
        super(status);

        this.statusBytes = statusBytes;
        this.isFail = isFail;
    }

    /**
     * The message comes second here, but BaseEvent's constructor takes it first, so the call swaps
     * the arguments.
     */
    public PrintStatusEvent (int status, String message) {
        super(message, status);
    }

    /**
     * Returns the same event, so the flag can be set inline, e.g. new
     * PrintStatusEvent(PRINTING_FAILED).setFail(true).
     */
    public PrintStatusEvent setFail(boolean isFail) {
        this.isFail = isFail;
        return this;
    }
}
