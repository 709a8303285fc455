package com.cyraria.oneapp.interfaces;

/**
 * Interface used to display progress dialogs.
 */

public interface IProgressHandler {
    /**
     * Shows a static progress dialog.
     * @param message The message to display.
     */
    void showProgress(String message);

    /**
     * Dismisses the dialog shown by showProgress; pair each show with one hide.
     */
    void hideProgress();
}
