// Stands in for Android's IsoDep transport to a tapped card under Robolectric: commands go to the
// simulated DESFire EV1 card behind the Tag. Not part of the app; registered as a Robolectric shadow.
package com.cyraria.stubs.card;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * IsoDep of a Tag made by {@link CardStandIn#tagFor}: transceive answers from the card, connect
 * fails with TagLostException once the card has left the field, and isConnected turns false then
 * (as Android asks the NFC service whether the tag is still present). An IsoDep of any other Tag
 * keeps Robolectric's canned-answer behaviour.
 */
@Implements(IsoDep.class)
public class ShadowSimulatedIsoDep extends ShadowIsoDep {
	private DesfireEV1CardSimulator card;

	@Implementation
	@Override
	protected void __constructor__(Tag tag) {
		super.__constructor__(tag);
		card = CardStandIn.cardFor(tag);
	}

	@Implementation
	@Override
	protected byte[] transceive(byte[] data) throws IOException {
		if (card == null)
			return super.transceive(data);
		if (!super.isConnected())
			throw new IllegalStateException("Call connect() first!");
		return card.transceive(data);
	}

	@Override
	protected void connect() throws IOException {
		if (card != null)
			card.checkInField();
		super.connect();
	}

	@Override
	protected boolean isConnected() {
		return super.isConnected() && (card == null || card.isInField());
	}

	/**
	 * The simulated card this IsoDep talks to, or null.
	 */
	public DesfireEV1CardSimulator getCard() {
		return card;
	}
}
