/*
 * Serializable holder that carries one card's chip identifiers, its biometrics metadata and the
 * current beneficiary between screens. It also has a string-keyed map for extra serializable
 * values that the fixed fields do not cover.
 */
package com.cyraria.oneapp.activity.models;

import com.cyraria.oneapp.nfc.DesfireEV1CardReader2;

import java.io.Serializable;
import java.util.HashMap;

public class BiometricsDataHolder implements Serializable
{
    public String chipId;
    public String chipIdExtension;
    public DesfireEV1CardReader2.BiometricsMetaData biometricsMetaData;
    public String currentBeneficiaryID;
    public String currentBeneficiaryFullName;
    /**
     * Setting an existing key replaces its value. Getting or removing a key that was never set
     * returns null.
     */
    private HashMap<String, Serializable> params = new HashMap<>();

    public Serializable getParam(String key)
    {
        return params.get(key);
    }

    public void setParam(String key, Serializable value)
    {
        params.put(key, value);
    }

    public Serializable removeParam(String key)
    {
        return params.remove(key);
    }
}
