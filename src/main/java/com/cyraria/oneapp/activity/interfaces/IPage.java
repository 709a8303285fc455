/*
 * Contract for a page that reports its FragmentType and accepts NFC card reads through onCardRead.
 */
package com.cyraria.oneapp.activity.interfaces;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.enums.FragmentType;
import com.cyraria.oneapp.activity.sales.NotEnoughCreditsException;
import com.cyraria.oneapp.nfc.NFCCardReader2;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;

public interface IPage {

    public FragmentType getType();

    /**
     * Implementations may throw any listed exception, including the credit and biometric ones. The
     * two QR fragments declare a subset of these and do nothing.
     */
    public void onCardRead(NFCCardReader2 cardReader)
            throws NotVendorCardException,
            IOException,
            NegativeValueException,
            UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException, BiometricDataException;
}
