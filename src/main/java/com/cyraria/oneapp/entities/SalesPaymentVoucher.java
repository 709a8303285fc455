/*
 * Records a payment made with vouchers as a list of entries, each holding a serial number and a
 * flag telling whether the entry was made manually.
 */
package com.cyraria.oneapp.entities;

import java.io.Serializable;
import java.util.List;

/**
 * A sales payment on voucher.
 *
 */
public class SalesPaymentVoucher extends SalesPayment {

    private List<PseudoBarcodeEntry> barcodeEntries;

    public List<PseudoBarcodeEntry> getBarcodeEntries() {
        return barcodeEntries;
    }

    public void setBarcodeEntries(
            List<PseudoBarcodeEntry> barcodeEntries) {
        this.barcodeEntries = barcodeEntries;
    }

    public static class PseudoBarcodeEntry implements Serializable {

        private long serialNo;

        private boolean manualEntry;

        public long getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(long serialNo) {
            this.serialNo = serialNo;
        }

        public boolean isManualEntry() {
            return manualEntry;
        }

        public void setManualEntry(boolean manualEntry) {
            this.manualEntry = manualEntry;
        }

        /**
         * Only the serial number appears, so an entry with serialNo 1042 prints as 1042 whatever
         * its manualEntry flag.
         */
        @Override
        public String toString() {
            return Long.toString(getSerialNo());
        }
    }
}
