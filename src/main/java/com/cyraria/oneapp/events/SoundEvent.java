/*
 * Sound event whose state PLAY_POSITIVE (2) or PLAY_NEGATIVE (1) picks the sound; the constructors
 * mirror BaseEvent's.
 */
package com.cyraria.oneapp.events;

public class SoundEvent extends BaseEvent {
    public static final int PLAY_POSITIVE = 2;
    public static final int PLAY_NEGATIVE = 1;

    public SoundEvent(String message, int status) {
        super(message, status);
    }

    public SoundEvent(String status) {
        super(status);
    }

    public SoundEvent(int status) {
        super(status);
    }
}
