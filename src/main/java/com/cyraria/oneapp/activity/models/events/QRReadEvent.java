/*
 * Event for QR reads. Codes 40–41 report a plain read being cancelled or completed, and codes
 * 51–53 belong to adding e-vouchers. Only one constructor sets requestCode.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class QRReadEvent extends BaseFragmentEvent
{
    public static final int QR_READ_CANCEL = 40;
    public static final int QR_READ_COMPLETE = 41;
    public static final int EVOUCHER_QR_READ_FOR_ADDING = 51;
    /**
     * Has a value distinct from EVOUCHER_QR_READ_FOR_ADDING, so a receiver can tell the two apart
     * by state.
     */
    public static final int EVOUCHER_MANUAL_QR_ENTRY_FOR_ADDING = 52;
    public static final int EVOUCHER_QR_COMPLETE = 53;

    /**
     * Set only by the four-argument constructor. Every other constructor leaves it at 0.
     */
    public int requestCode;

    public QRReadEvent(int state)
    {
        super(state);
    }

    public QRReadEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public QRReadEvent(int state, String message,  FragmentType type,  int requestCode)
    {
        super(state, message, type);
        this.requestCode = requestCode;
    }

    public QRReadEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public QRReadEvent(int state, String message)
    {
        super(state, message);
    }
}
