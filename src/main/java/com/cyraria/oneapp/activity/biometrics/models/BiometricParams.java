/*
 * Holds the selections for one biometric operation (type, relation, finger, beneficiary name and
 * ID) and converts them to and from JSON with Gson.
 */
package com.cyraria.oneapp.activity.biometrics.models;

import com.google.gson.Gson;
import com.cyraria.oneapp.activity.biometrics.enums.Fingers;
import com.cyraria.oneapp.activity.biometrics.enums.Relation;
import com.cyraria.oneapp.entities.BiometricType;

import java.io.Serializable;

public class BiometricParams implements Serializable {
    public BiometricType type;
    public Relation selectedRelation;
    public Fingers selectedFinger;
    public String beneficiaryFullName;
    public String beneficiaryID;

    /**
     * Any exception while serializing gives null instead of being thrown, and fromJson does the
     * same on bad input, so callers must check for null.
     */
    public String toJsonString() {
        try {
            Gson gson = new Gson();
            return gson.toJson(this);
        }catch (Exception ex){
            return null;
        }
    }

    public static BiometricParams fromJson(String json) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, BiometricParams.class);
        }catch (Exception ex){
            return null;
        }
    }

}
