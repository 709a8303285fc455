/*
 * Badge variant of the clock-in/out record: the parent constructor sets identificationType to
 * "CFW2ClockInOutBadge", and this class adds the scanned barcode text.
 */
package com.cyraria.oneapp.entities;

public class CFW2ClockInOutBadge extends CFW2ClockInOutRaw {

    private String badgeBarcodeText;

    public String getBadgeBarcodeText() {
        return badgeBarcodeText;
    }

    public void setBadgeBarcodeText(String badgeBarcodeText) {
        this.badgeBarcodeText = badgeBarcodeText;
    }
}
