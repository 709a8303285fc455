/*
 * Exposes an integer action code from the implementing object.
 */
package com.cyraria.oneapp.activity.interfaces;

public interface IActionCodeHandler {

    public int getActionCode();
}
