/*
 * Maps each card kind to a one-byte code and back: BeneficiaryCard is 0x00 and VendorCard is 0x01,
 * and fromByte turns any other byte into BeneficiaryCard.
 */
package com.cyraria.oneapp.nfc;

public enum CardType {
    BeneficiaryCard,
    VendorCard;

    public byte toByte(){
        switch (this) {
            case BeneficiaryCard:
                return 0x00;
            case VendorCard:
                return 0x01;
        }
        return 0x00;
    }

    public static CardType fromByte(byte b){
        switch (b){
            case 0x00: return BeneficiaryCard;
            case 0x01: return VendorCard;
        }
        return BeneficiaryCard;
    }

}
