package com.cyraria.oneapp.field;

import android.app.Activity;

import com.cyraria.oneapp.nfc.DesfireEV1Card;
import com.cyraria.oneapp.nfc.DesfireEV1CardReader2;
import com.cyraria.oneapp.nfc.EV1Helper;
import com.cyraria.oneapp.nfc.models.OperationParams;
import com.cyraria.stubs.card.DesfireEV1CardSimulator;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Test setup: makes a blank card stand-in a worker's card with the app's own reader, formatted with
 * the card keys the app derives from the synced keystore (loaded when a card screen opens), then
 * personalised as CardActivationActivity does.
 */
final class FieldCards {

	private FieldCards() {
	}

	/**
	 * Each worker gets a distinct last UID byte, so UIDs and the derived card keys differ.
	 */
	static DesfireEV1CardSimulator workerCard(Activity cardScreen, byte lastUidByte, String fullName, String chipIdExt, String cardId)
			throws Exception {
		DesfireEV1CardSimulator card = new DesfireEV1CardSimulator(new byte[]{0x04, (byte) 0xC0, (byte) 0xF1, (byte) 0xE2, (byte) 0xD3, (byte) 0xA4, lastUidByte});
		EV1Helper helper = new EV1Helper();
		DesfireEV1CardReader2 reader = new DesfireEV1CardReader2(cardScreen, new DesfireEV1Card(card), helper);
		byte[] uid = card.getUid();
		// Only the four card keys come from the UID, as the app derives them. The other slots get
		// fresh random keys each run.
		EV1Helper.KeyPackage keys = new EV1Helper.KeyPackage(random(), random(), random(),
				helper.getCardKey(uid, EV1Helper.EV1Key.KEY1), helper.getCardKey(uid, EV1Helper.EV1Key.KEY2),
				helper.getCardKey(uid, EV1Helper.EV1Key.KEY3), helper.getCardKey(uid, EV1Helper.EV1Key.KEY4), random());
		OperationParams params = new OperationParams();
		params.cachedCardDetails = reader.getCardDetails();
		params.testType = OperationParams.TestType.NONE;
		// Formatting comes before personalising; commit() writes the personalised data to the
		// card.
		reader.prePersonalizeCard(keys, params);
		// The worker's PIN is 2468.
		reader.personalizeCard(fullName, chipIdExt, UUID.fromString(cardId), "2468");
		reader.commit();
		return card;
	}

	private static byte[] random() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return key;
	}
}
