/*
 * Holds the parameters for one NFC card operation (format or test) as public fields that the
 * caller sets directly. Each nested enum pairs a constant with a short string code returned by
 * getValue. CardType also carries a size, which is 0 for ANY.
 */
package com.cyraria.oneapp.nfc.models;

import com.mivivex.nfc.DesfireManufacturingData;

/**
 * Class for holding information about passed
 * set of parameters concerning
 * NFC Master card format or test operation
 */
public class OperationParams {

    /**
     * These constants have no biometric variants; biometrics is carried separately by the
     * withBiometrics field.
     */
    public enum CardType {
        EV1_2K (2048, "2k"),
        EV1_4K (4096, "4k"),
        EV1_8K(8192, "8k"),
        ANY(0, "any");

        final String value;
        final int size;

        CardType(int size, String value)
        {
            this.value = value;
            this.size = size;
        }

        public String getValue() {
            return value;
        }

        public int getSize() {
            return size;
        }
    }

    public enum OperationType {
        FORMAT ("format"),
        TEST ("test");

        final String value;

        OperationType(String value)
        {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum TestType {
        NONE ("no"),
        TEST_KEYS ("simple"),
        TEST_STRUCTURE_FAST ("fast"),
        TEST_STRUCTURE_DETAILED("detailed");

        final String value;

        TestType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    public OperationType operationType;
    public CardType cardType;
    public boolean withBiometrics;
    /**
     * Both permissions default to true and checkUID to false, while operationType, cardType and
     * testType stay null until set.
     */
    public boolean allowReformatRedrose = true;
    public boolean allowFormatDefaultAesCard = true;
    public TestType testType;
    public DesfireManufacturingData cachedCardDetails;
    public boolean checkUID = false;
}
