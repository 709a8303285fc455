package com.cyraria.oneapp.nfc.models;

/**
 * Class for holding information about passed
 * set of parameters concerning
 * NFC Master card format operation
 *
 * No card type restrictions by default (So SUPPORTED card types are allowed and tested)
 *
 */
public class FormatOptions {
    /**
     * Off by default, unlike OperationParams where the same flag defaults to true.
     */
    public boolean allowReformatRedrose = false;
    public boolean allowFormatDefaultAesCard = true;
    public boolean detailedTestAfterFormat = false;

    /**
     * ANY means no card type restriction; its size is 0 and withBiometrics is true, so code must
     * not treat its size as a real capacity.
     */
    public CardType preferredCardType = CardType.ANY;

    public enum CardType {
        /**
         * Size is in bytes; the info text is a short label for display.
         */
        EV1_2K(2048, false, "2K"),
        EV1_2K_BIO(2048, true, "2K+BIO"),
        EV1_4K(4096, false, "4K"),
        EV1_4K_BIO(4096, true, "4K+BIO"),
        EV1_8K(8192, false, "8K"),
        EV1_8K_BIO(8192, true, "8K+BIO"),
        ANY(0, true, "2K/4K/8K");

        final int size;
        final boolean withBiometrics;
        final String info;

        CardType(int size, boolean withBiometrics, String info)
        {
            this.size = size;
            this.withBiometrics = withBiometrics;
            this.info = info;
        }

        public int getSize() {
            return size;
        }

        public boolean isWithBiometrics() {
            return withBiometrics;
        }

        public String getInfo() {
            return info;
        }
    }




}
