/*
 * Event posted by the CFW screens. Its state codes are grouped by range: 2–8 for the site-progress
 * and attendance steps, 50 for missing camera hardware, 60–61 for taking a picture, and 70–72 for
 * skipping or starting a fingerprint or face capture.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

public class CFWEvent extends BaseFragmentEvent
{
    public static final int CFW_SITE_PROGRESS_CANCEL = 2;
    public static final int CFW_SITE_PROGRESS_SAVE = 3;
    public static final int CFW_SITE_LIST_ITEM_SELECTED = 4;
    public static final int CFW_ATTENDANCE_NEW_ENTRY = 5;
    /**
     * Sent once a barcode or NFC read for an attendance entry has finished, so the entry flow can
     * continue.
     */
    public static final int CFW_ATTENDANCE_BARCODE_NFC_BARCODE_READ_COMPLETE = 6;
    public static final int CFW_ATTENDANCE_ENTRY_NEXT = 7;
    public static final int CFW_ATTENDANCE_ENTRY_SAVE = 8;
    public static final int CFW_NO_CAMERA_HARDWARE = 50;
    public static final int CFW_PICTURE_TAKEN = 60;
    public static final int CFW_PICTURE_CANCEL = 61;
    public static final int CFW_FINGERPRINT_IGNORED = 70;
    public static final int CFW_FACE_IGNORED = 71;
    public static final int CFW_FINGERPRINT_CALLED = 72;

    public CFWEvent(int state)
    {
        super(state);
    }

    public CFWEvent(int state, String message, FragmentType type)
    {
        super(state, message, type);
    }

    public CFWEvent(int state, FragmentType type)
    {
        super(state, type);
    }

    public CFWEvent(int state, String message)
    {
        super(state, message);
    }
}
