/*
 * Serializable base for the events fragments post: an int state code, an optional message and the
 * sending FragmentType. Each constructor sets state, and any field it does not take stays null.
 */
package com.cyraria.oneapp.activity.models.events;

import com.cyraria.oneapp.activity.enums.FragmentType;

import java.io.Serializable;

public class BaseFragmentEvent implements Serializable
{
    public String message;
    public FragmentType sender;
    /**
     * The same number means different things in different subclasses; for example, BACK is 2 in
     * ActivityListEvent but 1 in BasketEvent. A receiver must therefore check the event's class
     * before its state.
     */
    public int state;

    public BaseFragmentEvent(int state)
    {
        this.state = state;
    }

    public BaseFragmentEvent(int state, String message, FragmentType sender)
    {
        this.state = state;
        this.message = message;
        this.sender = sender;
    }

    public BaseFragmentEvent(int state, FragmentType sender)
    {
        this.state = state;
        this.sender = sender;
    }

    public BaseFragmentEvent(int state, String message)
    {
        this.state = state;
        this.message = message;
    }
}
