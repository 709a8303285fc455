/*
 * Holds the printing options as public mutable fields: a slip-print switch on by default,
 * error-dialog suppression off by default, and slip text and font settings.
 */
package com.cyraria.oneapp.activity.card.models;

import java.io.Serializable;

public class PrintParams implements Serializable
    {
        public boolean printSlip = true;
        public boolean slipPrintNoErrorDialogs = false;
        public String logo;
        public String slipCompanyName;
        public String hotlineNumber;
        public String slipHeaderVoucher;
        public String printFont;
        public String printFontSize;
    }
