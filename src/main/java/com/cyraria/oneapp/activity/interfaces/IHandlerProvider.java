/*
 * Accepts a Runnable for the implementer to send to a handler.
 */
package com.cyraria.oneapp.activity.interfaces;

public interface IHandlerProvider {

    public void sendToHandler(Runnable runnable);
}
