/*
 * Callback contract for reacting to NFC card reads: onCardRead receives the reader and may throw
 * any listed failure, while onNFCOperationException receives an exception.
 */
package com.cyraria.oneapp.nfc;

import com.mivivex.nfc.DesfireProtocol;
import com.cyraria.oneapp.activity.sales.NotEnoughCreditsException;
import com.cyraria.oneapp.nfc.exceptions.BiometricDataException;
import com.cyraria.oneapp.nfc.exceptions.NegativeValueException;
import com.cyraria.oneapp.nfc.exceptions.NotVendorCardException;
import com.cyraria.oneapp.util.UIException;

import java.io.IOException;

public interface INFCReceiver3 {
    void onCardRead(NFCCardReader2 reader) throws NotVendorCardException, IOException, NegativeValueException, UIException, DesfireProtocol.NFCCardException, NotEnoughCreditsException, BiometricDataException;

    void onNFCOperationException(Exception e);

    /**
     * Does nothing by default, so implementers override it only when needed.
     */
    default void afterCardRead() {

    }

    boolean isNFCOptional();
}
