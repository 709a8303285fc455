/*
 * Carries a state code and a log string; the one-argument constructor marks the event as a plain
 * log entry.
 */
package com.cyraria.oneapp.nfc.events;

public class NFCOperationStateEvent {
    public static int STATE_LOG=1;
    public static int STATE_START=2;
    public static int STATE_END=3;

    public int state;
    public String log;

    public NFCOperationStateEvent(String log){
        this.log=log;
        this.state=STATE_LOG;
    }

    public NFCOperationStateEvent(int state,String log){
        this.state=state;
        this.log=log;
    }
}
