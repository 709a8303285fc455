package com.cyraria.oneapp.interfaces;

/**
 * Interface used to supply the results of a barcode scan.
 */

public interface IBarcodeResultHandler {

    /**
     * This callback is executed for transmitting the result of a barcode scan.
     *
     * @param result The scanned barcode value.
     */
    void onBarcodeReadResult(String result);
}
