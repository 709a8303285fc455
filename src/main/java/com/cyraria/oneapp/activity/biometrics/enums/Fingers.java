/*
 * Lists the ten fingers, right hand first and then left, each paired with a display string
 * resource and a one-byte code from 1 to 10. getByteValue and fromByteValue convert between a
 * constant and its code, so each code must belong to one finger.
 */
package com.cyraria.oneapp.activity.biometrics.enums;

import com.cyraria.oneapp.core.R;

public enum Fingers {
    RIGHT_THUMB(R.string.finger_right_thumb,(byte)1),
    RIGHT_INDEX(R.string.finger_right_index,(byte)2),
    RIGHT_MIDDLE(R.string.finger_right_middle,(byte)3),
    RIGHT_RING(R.string.finger_right_ring,(byte)4),
    RIGHT_LITTLE(R.string.finger_right_little,(byte)5),

    LEFT_THUMB(R.string.finger_left_thumb,(byte)6),
    LEFT_INDEX(R.string.finger_left_index,(byte)7),
    LEFT_MIDDLE(R.string.finger_left_middle,(byte)8),
    LEFT_RING(R.string.finger_left_ring,(byte)9),
    LEFT_LITTLE(R.string.finger_left_little,(byte)10);

    byte byteValue;
    int nameResource;

    Fingers(int id, byte b) {
        byteValue = b;
        nameResource = id;
    }

    public byte getByteValue() {
        return byteValue;
    }

    public int getNameResource() {
        return nameResource;
    }

    /**
     * Searches values() in order. For example, 7 returns LEFT_INDEX, while 0 or 11 throws a
     * RuntimeException instead of returning null.
     */
    public static Fingers fromByteValue(byte value) {
        for (Fingers f : values()) {
            if (f.byteValue == value) {
                return f;
            }
        }
        throw new RuntimeException("Unknown finger value["+value + "]. please update your application");
    }
}
