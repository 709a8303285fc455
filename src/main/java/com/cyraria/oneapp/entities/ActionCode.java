/*
 * Two action codes, ENTER and EXIT, with no data attached to either.
 */
package com.cyraria.oneapp.entities;

public enum ActionCode {
    ENTER, EXIT
}
