/*
 * Gathers a member's biometric templates as BiometricInfoCompact2 objects, either from the user
 * database or from biometric data read off a card. getBiometricTemplates prefers stored biometric
 * info rows and falls back to copying registration rows. convertToBiometricTemplates builds
 * entries from card data and makes up their bioIds.
 */
package com.cyraria.oneapp.util;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.card.models.CardBiometricData;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.BiometricInfoRepository;
import com.cyraria.oneapp.db.repository.user.BiometricRegistrationRepository;
import com.cyraria.oneapp.entities.BiometricType;
import com.cyraria.oneapp.entities.pseudo.BiometricInfoCompact2;
import com.cyraria.oneapp.entities.pseudo.BiometricRegistrationCompact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BiometricDataHelper {

    /**
     * Returns null instead of an empty list when nothing is found, so callers must check for null.
     */
    public static ArrayList<BiometricInfoCompact2> getBiometricTemplates(RedRoseApp app, String memberId) {

        ArrayList<BiometricInfoCompact2> biometricTemplates = new ArrayList<>();

        SQLiteUserDatabaseWrapper db = app.getDb();

        BiometricInfoCompact2[] templates = BiometricInfoRepository.findBiometricInfos(db, memberId);
        // Registrations are consulted only when the member has no info rows and no deleted info
        // data; deleted data blocks the fallback even when no rows remain.
        if (templates != null && templates.length != 0 || BiometricInfoRepository.hasAnyDeletedData(db, memberId)) {
            biometricTemplates.addAll(Arrays.asList(templates));
        } else {
            List<BiometricRegistrationCompact> biometricRegistrationCompactList = BiometricRegistrationRepository.findByMemberId(db, memberId);
            if (biometricRegistrationCompactList != null && biometricRegistrationCompactList.size() > 0) {
                for (BiometricRegistrationCompact biometricRegistrationCompact : biometricRegistrationCompactList) {
                    // Each registration is copied field by field into the info shape, so callers
                    // see one type whichever source was used.
                    BiometricInfoCompact2 biometricInfoCompact2 = new BiometricInfoCompact2();
                    biometricInfoCompact2.setBioId(biometricRegistrationCompact.getBioId());
                    biometricInfoCompact2.setMemberId(biometricRegistrationCompact.getMemberId());
                    biometricInfoCompact2.setTemplate(biometricRegistrationCompact.getTemplate());
                    biometricInfoCompact2.setBiometricType(biometricRegistrationCompact.getBiometricType());
                    biometricTemplates.add(biometricInfoCompact2);
                }
            }
        }


        if (biometricTemplates.size() == 0) {
            biometricTemplates = null;
        }

        return biometricTemplates;
    }

    /**
     * Unlike getBiometricTemplates, null or empty input gives an empty list, never null. Card data
     * has no bioId, so one is built from the type, finger and household relationship: a
     * fingerprint with finger X and relationship Y gets emb|SG400|X_Y, and a face gets emb|FACE|Y.
     */
    public static ArrayList<BiometricInfoCompact2> convertToBiometricTemplates(String memberId, List<CardBiometricData> cardBiometricDataList) {
        ArrayList<BiometricInfoCompact2> cardBiometricTemplates = new ArrayList<>();
        if (cardBiometricDataList != null && cardBiometricDataList.size() > 0) {
            for (CardBiometricData cardBiometricData : cardBiometricDataList) {
                BiometricInfoCompact2 biometricInfoCompact2 = new BiometricInfoCompact2();
                if (cardBiometricData.getBiometricType() == BiometricType.SecugenFP_SG400) {
                    biometricInfoCompact2.setBioId("emb|SG400|" + cardBiometricData.getFingerCode().name() + "_" + cardBiometricData.getHhRelationship().name());
                } else if (cardBiometricData.getBiometricType() == BiometricType.RRFace_V1) {
                    biometricInfoCompact2.setBioId("emb|FACE|" + cardBiometricData.getHhRelationship().name());
                } else {
                    // Any other biometric type aborts the whole conversion, and no partial list is
                    // returned.
                    throw new IllegalStateException("Unexpected biometric type " + cardBiometricData.getBiometricType());
                }
                biometricInfoCompact2.setMemberId(memberId);
                biometricInfoCompact2.setTemplate(cardBiometricData.getBiometricData());
                biometricInfoCompact2.setBiometricType(cardBiometricData.getBiometricType());
                cardBiometricTemplates.add(biometricInfoCompact2);
            }
        }
        return cardBiometricTemplates;
    }

}
