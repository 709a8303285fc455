/*
 * Carries an event's text message and integer state; a constructor given only one value leaves the
 * other null or zero.
 */
package com.cyraria.oneapp.events;

public class BaseEvent {
    public String message;
    public int state;

    public BaseEvent(String message, int status) {
        this.message = message;
        this.state = status;
    }

    public BaseEvent(String status) {
        this.message = status;
    }

    public BaseEvent(int status) {
        this.state = status;
    }

}
