/*
 * Synchronizer event whose state is one of the upload codes below. The constructors pass straight
 * through to BaseEvent, with or without a message.
 */
package com.cyraria.oneapp.events;

public class SynchronizerEvent extends BaseEvent {

    public static final int SALES_UPLOADED = 1;

    public static final int BENEFICIARY_REGISTRATION_DATA_UPLOADED = 200;

    public static final int NET_STOCK_LOG_UPLOADED = 210;

    public static final int VOUCHER_STOCK_OFFLINE_TRANSFERS = 220;

    public SynchronizerEvent(String message, int status) {
        super(message, status);
    }

    public SynchronizerEvent(String status) {
        super(status);
    }

    public SynchronizerEvent(int status) {
        super(status);
    }
}
