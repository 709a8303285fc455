// Stands in for the phone's NFC hardware handing a tapped DESFire EV1 card to the app (a Tag with
// the IsoDep technology, as reader mode delivers it). Not part of the app; used under Robolectric.
package com.cyraria.stubs.card;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds the Tag of a simulated card, as Android builds it for a tapped ISO 14443-4 card (techs
 * NfcA and IsoDep). IsoDep.get(tag) then talks to the card through {@link ShadowSimulatedIsoDep},
 * which must be registered as a Robolectric shadow.
 */
public final class CardStandIn {
	private static final int TECH_NFC_A = 1, TECH_ISO_DEP = 3;
	private static final AtomicLong cookies = new AtomicLong(1);
	private static final Map<Tag, DesfireEV1CardSimulator> cards = Collections.synchronizedMap(new WeakHashMap<Tag, DesfireEV1CardSimulator>());

	private CardStandIn() {
	}

	/**
	 * The card is held to the reader: it powers up (PICC selected, no session) and this is its Tag.
	 */
	public static Tag tagFor(DesfireEV1CardSimulator card) {
		card.enterField();
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x20);
		nfcA.putByteArray("atqa", new byte[]{0x44, 0x03});
		Bundle isoDep = new Bundle();
		isoDep.putByteArray("histbytes", new byte[]{(byte) 0x80});
		Tag tag;
		try {
			tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
					.invoke(null, card.getUid(), new int[]{TECH_NFC_A, TECH_ISO_DEP}, new Bundle[]{nfcA, isoDep}, cookies.getAndIncrement());
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot build a Tag on this Android version", ex);
		}
		cards.put(tag, card);
		return tag;
	}

	/**
	 * Taps the card on the reader of the app's NFC adapter: reader mode (NfcAdapter.enableReaderMode,
	 * which needs PackageManager.FEATURE_NFC) must be on, as while an NFC screen is resumed.
	 */
	public static Tag tap(Context context, DesfireEV1CardSimulator card) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		if (adapter == null)
			throw new IllegalStateException("No NFC adapter: set PackageManager.FEATURE_NFC");
		ShadowNfcAdapter shadow = Shadows.shadowOf(adapter);
		if (!shadow.isInReaderMode())
			throw new IllegalStateException("The app is not reading cards (reader mode is off)");
		Tag tag = tagFor(card);
		shadow.dispatchTagDiscovered(tag);
		return tag;
	}

	/**
	 * The simulated card behind a Tag made by tagFor, or null.
	 */
	static DesfireEV1CardSimulator cardFor(Tag tag) {
		if (tag == null)
			return null;
		DesfireEV1CardSimulator card = cards.get(tag);
		if (card == null) {
			// the same card seen through another Tag object (e.g. one that went through an Intent)
			synchronized (cards) {
				for (DesfireEV1CardSimulator c : cards.values())
					if (Arrays.equals(c.getUid(), tag.getId()))
						card = c;
			}
		}
		return card;
	}
}
