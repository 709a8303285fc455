/*
 * Lists thirteen relations, each paired with a display string resource and a one-byte code from 1
 * to 13. getByteValue and fromByteValue translate between a constant and that code, so the codes
 * must stay unique for the round trip to hold.
 */
package com.cyraria.oneapp.activity.biometrics.enums;

import com.cyraria.oneapp.core.R;

public enum Relation {
    HIMSELF_HERSELF(R.string.relation_himself_herself,(byte)1),
    FATHER(R.string.relation_father,(byte)2),
    MOTHER(R.string.relation_mother,(byte)3),
    SISTER(R.string.relation_sister,(byte)4),
    BROTHER(R.string.relation_brother,(byte)5),
    SON(R.string.relation_son,(byte)6),
    DAUGHTER(R.string.relation_daughter,(byte)7),
    GRANDSON(R.string.relation_grandson,(byte)8),
    GRANDDAUGHTER(R.string.relation_grandaughter,(byte)9),
    NEPHEW(R.string.relation_nephew,(byte)10),
    COUSIN(R.string.relation_cousin,(byte)11),
    WIFE(R.string.relation_wife,(byte)12),
    HUSBAND(R.string.relation_husband,(byte)13);

    int nameResource;
    byte byteValue;

    Relation(int resourceId, byte b) {
        nameResource = resourceId;
        byteValue = b;
    }

    public int getNameResource() {
        return nameResource;
    }


    public byte getByteValue() {
        return byteValue;
    }

    /**
     * Returns the first constant whose code matches, which is the only one while codes are unique;
     * for example, 12 gives WIFE. A byte outside 1 to 13 throws a RuntimeException rather than
     * yielding null.
     */
    public static Relation fromByteValue(byte value){
        for(Relation r : values()){
            if(r.byteValue == value){
                return r;
            }
        }
        throw new RuntimeException("Unknown relation value["+value + "]. please update your application");
    }
}
