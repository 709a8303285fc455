/*
 * Serializable progress report made of a text, a progress count, a maximum and an indeterminate
 * flag, built through one of two constructors.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Serializable;

public class SyncProgress implements Serializable {

    public String text;
    public int progress;
    public int max;
    public boolean indeterminate;

    /**
     * Starts as false and is changed only through setP2pMode, because neither constructor sets it.
     */
    private boolean p2pMode = false;

    public SyncProgress(String text, int progress, int max, boolean indeterminate) {
        this.text = text;
        this.progress = progress;
        this.max = max;
        this.indeterminate = indeterminate;
    }

    /**
     * Treats a null progress or max as unknown by storing 0 and marking the report indeterminate;
     * for example (text, 5, null) yields progress 5, max 0 and indeterminate true.
     */
    public SyncProgress(String text, Integer progress, Integer max) {
        boolean indeterminate = false;

        if (progress == null) {
            progress = 0;
            indeterminate = true;
        }
        if (max == null) {
            max = 0;
            indeterminate = true;
        }

        this.text = text;
        this.progress = progress;
        this.max = max;
        this.indeterminate = indeterminate;
    }

    public boolean isP2pMode() {
        return p2pMode;
    }

    public void setP2pMode(boolean p2pMode) {
        this.p2pMode = p2pMode;
    }
}
