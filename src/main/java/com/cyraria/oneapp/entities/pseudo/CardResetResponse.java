/*
 * Serializable holder of two public byte-array fields, with no behaviour.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Serializable;

public class CardResetResponse implements Serializable {

    public byte[] diversifiedKey3;
    public byte[] diversifiedRR1Key3;
}
