/*
 * Adds captured template bytes to the selection fields so that a new biometric can be saved.
 * generateFrom copies all five BiometricParams fields across, and validateFor reports what would
 * stop the save.
 */
package com.cyraria.oneapp.activity.biometrics.models;

import com.cyraria.oneapp.entities.BiometricType;

public class NewBiometricParams extends BiometricParams{
    public byte[] templateToBeSaved;

    public static NewBiometricParams generateFrom(BiometricParams biometricParams,byte[] templateToBeSaved) {
        NewBiometricParams newBiometricParams = new NewBiometricParams();
        // The array reference is shared, not copied, so later writes to the caller's array show up
        // here.
        newBiometricParams.templateToBeSaved = templateToBeSaved;
        newBiometricParams.beneficiaryFullName = biometricParams.beneficiaryFullName;
        newBiometricParams.beneficiaryID = biometricParams.beneficiaryID;
        newBiometricParams.selectedFinger = biometricParams.selectedFinger;
        newBiometricParams.selectedRelation = biometricParams.selectedRelation;
        newBiometricParams.type = biometricParams.type;

        return newBiometricParams;
    }

    /**
     * Gathers each problem as a bracketed tag and returns an empty string when all checks pass. It
     * checks against the type argument, not the stored type field. Types other than the two shown
     * skip the size check, and a finger is required only for SecugenFP_SG400. For example, a
     * 300-byte fingerprint template with no relation gives "[wrong template size][null relation]".
     */
    public String validateFor(BiometricType type) {
        String result = "";
        if(templateToBeSaved == null){
            result+="[null template]";
        }else {
            // expected template sizes in bytes: 512 for face, 400 for fingerprint
            if (type == BiometricType.RRFace_V1) {
                if (templateToBeSaved.length != 512) {
                    result+="[wrong template size]";
                }
            } else if (type == BiometricType.SecugenFP_SG400) {
                if (templateToBeSaved.length != 400) {
                    result+="[wrong template size]";
                }
            }
        }

        if(type == BiometricType.SecugenFP_SG400) {
            if (selectedFinger == null) {
                result+="[null finger]";
            }
        }

        if(selectedRelation == null){
            result+="[null relation]";
        }
        return result;
    }
}
