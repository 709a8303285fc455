/*
 * Drives the card screens end to end through AppDriver, using DesfireEV1CardSimulator cards that
 * the test formats and writes with the app's own DesfireEV1CardReader2. Each test logs in as admin
 * first, because the card keys are derived from the keystore that login stores in the database.
 * blankCard, reader and mosesCard prepare cards outside the UI, and tap or tapAndPullAway then
 * hand a card to the running screen. Results are checked in three places: the screen text, the
 * card read back through a fresh reader, and what sync uploaded to the platform.
 */
package com.cyraria.oneapp.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.activity.LoginActivity;
import com.cyraria.oneapp.activity.MainActivity;
import com.cyraria.oneapp.activity.card.CardActivationActivity;
import com.cyraria.oneapp.activity.card.CardStatusActivity;
import com.cyraria.oneapp.activity.card.ResetCardActivity;
import com.cyraria.oneapp.activity.card.VendorCardActivationActivity;
import com.cyraria.oneapp.db.repository.user.KeystoreRepository;
import com.cyraria.oneapp.nfc.AESDiversifier;
import com.cyraria.oneapp.nfc.DesfireEV1Card;
import com.cyraria.oneapp.nfc.DesfireEV1CardReader2;
import com.cyraria.oneapp.nfc.EV1Helper;
import com.cyraria.oneapp.nfc.models.OperationParams;
import com.cyraria.oneapp.start.AppDriver;
import com.cyraria.stubs.card.DesfireEV1CardSimulator;
import com.cyraria.oneappx.activity.cardactivation.ActivateBeneficiaryCardActivity;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.cyraria.stubs.card.CardStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Card jobs from their tiles (or the login screen), with the card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

	/**
	 * One driver per test instance; stop() tears it down after each test, so no app state is
	 * carried from one test to the next.
	 */
	private final AppDriver d = new AppDriver();

	@After
	public void stop() {
		d.stop();
	}

	private RedRoseApp app() {
		return (RedRoseApp) d.app;
	}

	/**
	 * The order is required: the platform is attached before launch, and provisioning and login
	 * must finish before keystoreKeys can read any keys.
	 */
	private void loginAsAdmin() throws Exception {
		d.withPlatform().launch();
		d.provisionAndLogin("admin", "admin123");
		d.top(MainActivity.class);
	}

	/** Taps the card and lets the screen's timers run (the activation screen polls before it closes). */
	private void tap(DesfireEV1CardSimulator card) throws Exception {
		d.tap(card);
		// Five rounds of 200 ms let up to one second of delayed main-thread work run, settling the
		// UI after each round; a screen whose timers need longer would still be open.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			d.settle();
		}
	}

	/** Sell on the card status page: the amount, the basket, the PIN and the second tap. */
	private void fastSale(DesfireEV1CardSimulator card, String amount) throws Exception {
		d.clickText("Sell");
		d.type("value", amount);
		d.clickText("OK");
		assertTrue(d.screenText(), d.screenText().contains("Cash grant"));
		d.clickText("Checkout");
		for (char digit : "2468".toCharArray())
			d.click("key_" + digit);
		d.click("key_Ok");
		tap(card);
	}

	/** Taps the card and takes it away after this many commands. */
	private void tapAndPullAway(DesfireEV1CardSimulator card, int commands) throws Exception {
		// The tag is dispatched straight through the shadow NFC adapter after removeAfter, so the
		// removal count is armed before the first command reaches the card.
		Tag tag = CardStandIn.tagFor(card);
		card.removeAfter(commands);
		shadowOf(NfcAdapter.getDefaultAdapter(d.app)).dispatchTagDiscovered(tag);
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			d.settle();
		}
	}

	/**
	 * Reads 14 hex digits into a 7-byte UID, two digits per byte: "04C0CA4D000702" gives 0x04,
	 * 0xC0, 0xCA, 0x4D, 0x00, 0x07, 0x02. A shorter string throws from substring, and characters
	 * after the fourteenth are ignored.
	 */
	private static byte[] uid(String hex) {
		byte[] uid = new byte[7];
		for (int i = 0; i < 7; i++)
			uid[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return uid;
	}

	/** Card keys of the logged-in user's keystore (as the platform served it), derived for one card. */
	private EV1Helper keystoreKeys() {
		// The keystore is read once, here, and captured by the anonymous EV1Helper, so keys stored
		// after this call are not seen by it.
		final Map<String, byte[]> ks = KeystoreRepository.readKeystore(app().getDb());
		return new EV1Helper() {
			@Override
			public byte[] getCardKey(byte[] uid, EV1Key key) {
				// The diversification input is 0x01 followed by the UID, so a 7-byte UID gives 8
				// bytes. Each EV1Key uses the DF_KEY_ and DF_IV_ entries of its own name, so each
				// UID gets a different key in each slot.
				byte[] sv = new byte[1 + uid.length];
				sv[0] = 0x01;
				System.arraycopy(uid, 0, sv, 1, uid.length);
				return new AESDiversifier().diversifyAN10922AES128(ks.get("DF_KEY_" + key.getName()), ks.get("DF_IV_" + key.getName()), sv);
			}
		};
	}

	/**
	 * A card as the issuing tool leaves it: formatted with the RedRose layout by the app's own
	 * DesfireEV1CardReader2.prePersonalizeCard; card keys 1-4 from the keystore, application master
	 * keys left at the default key.
	 */
	private DesfireEV1CardSimulator blankCard(String uidHex) throws Exception {
		DesfireEV1CardSimulator sim = new DesfireEV1CardSimulator(uid(uidHex));
		EV1Helper keys = keystoreKeys();
		byte[] zero = EV1Helper.DESFIRE_EV1_DEFAULT_MASTER_KEY, uid = sim.getUid();
		EV1Helper.KeyPackage pkg = new EV1Helper.KeyPackage(zero, zero, zero, keys.getCardKey(uid, EV1Helper.EV1Key.KEY1),
				keys.getCardKey(uid, EV1Helper.EV1Key.KEY2), keys.getCardKey(uid, EV1Helper.EV1Key.KEY3), keys.getCardKey(uid, EV1Helper.EV1Key.KEY4), zero);
		DesfireEV1CardReader2 reader = new DesfireEV1CardReader2(d.top(), new DesfireEV1Card(sim), keys);
		OperationParams params = new OperationParams();
		params.testType = OperationParams.TestType.NONE;
		// The card details are read once and handed to prePersonalizeCard as cached details, with
		// testType NONE.
		params.cachedCardDetails = reader.getCardDetails();
		reader.prePersonalizeCard(pkg, params);
		// enterField is called again after each reader session in this class (here, in reader and
		// in mosesCard), so the next reader or tap starts on a card in the field.
		sim.enterField();
		return sim;
	}

	/** Reader of the card with the keystore keys, as the app's card screens build it. */
	private DesfireEV1CardReader2 reader(DesfireEV1CardSimulator card) throws Exception {
		card.enterField();
		return new DesfireEV1CardReader2(d.top(), new DesfireEV1Card(card), keystoreKeys());
	}

	/** The card of Moses Okoro (sample-data-cards.json) as card activation writes it. */
	private DesfireEV1CardSimulator mosesCard() throws Exception {
		DesfireEV1CardSimulator card = blankCard("04C0CA4D000702");
		DesfireEV1CardReader2 r = reader(card);
		// The PIN 2468 written here is the one fastSale types on the keypad, and this card ID is
		// the beneficiaryCard_id that c3CardStatus expects in the uploaded sales.
		r.personalizeCard("Moses Okoro", "STAT", UUID.fromString("c7a1d0e2-4b3f-4c8a-9e21-0d5f7a3b9c06"), "2468");
		r.commit();
		card.enterField();
		return card;
	}

	@Test
	public void c2VendorCardActivation() throws Exception {
		loginAsAdmin();
		DesfireEV1CardSimulator card = blankCard("04C0CA4D000201");

		d.clickText("Vendor card activation");
		d.type("vendorUsername", "vendor");
		d.type("vendorPassword", "vendor123");
		d.click("nextButton");
		d.top(CardActivationActivity.class);

		// taken away while being written: nothing is kept, the next tap writes it
		tapAndPullAway(card, 14);
		// The card is pulled away after 14 commands, during the write. The same blank card is then
		// tapped again and must activate, and the reader below checks both credentials on it.
		assertTrue(d.screenText(), d.screenText().contains("The card was moved while it was being read"));
		d.clickText("OK");

		tap(card);
		d.top(VendorCardActivationActivity.class);
		assertTrue(d.screenText(), d.screenText().contains("The card is activated for vendor."));
		DesfireEV1CardReader2 r = reader(card);
		assertEquals("vendor", r.readVendorUsername());
		assertEquals("vendor123", r.readVendorPassword());
	}

	@Test
	public void s5VendorCardLogin() throws Exception {
		loginAsAdmin();
		// The vendor card is written directly by the reader rather than through the activation
		// screen; mosesCard supplies a beneficiary card to tap as the wrong kind of card.
		DesfireEV1CardSimulator vendorCard = blankCard("04C0CA4D000501");
		DesfireEV1CardReader2 r = reader(vendorCard);
		r.personalizeVendorCard("vendor", "vendor", "vendor123");
		r.commit();
		DesfireEV1CardSimulator beneficiaryCard = mosesCard();
		d.back();
		d.clickText("OK");
		d.top(LoginActivity.class);

		// a new start of the app: no card key in memory until somebody logs in
		for (EV1Helper.EV1Key key : new EV1Helper.EV1Key[]{EV1Helper.EV1Key.KEY1, EV1Helper.EV1Key.KEY2, EV1Helper.EV1Key.KEY3, EV1Helper.EV1Key.KEY4}) {
			// EV1Key keeps its key and IV in state that stays set after login. Clearing them makes
			// the vendor tap fail with the KEY1 message until the admin login loads them again.
			key.setKey(null);
			key.setIV(null);
		}
		tap(vendorCard);
		assertTrue(d.screenText(), d.screenText().contains("Card key KEY1 is not available"));
		d.clickText("OK");
		// Logging in again loads the card keys; back and OK then return to the login screen for
		// the next taps.
		d.login("admin", "admin123");
		d.back();
		d.clickText("OK");

		tap(beneficiaryCard);
		assertTrue(d.screenText(), d.screenText().contains("This is not a vendor card."));
		d.clickText("OK");

		// Only this tap, with keys loaded and a vendor card, logs in, and the logged-in user
		// becomes the vendor.
		tap(vendorCard);
		d.top(MainActivity.class);
		assertEquals("vendor", app().getLoginInfo().getUsername());
	}

	@Test
	public void c1BeneficiaryCardActivation() throws Exception {
		loginAsAdmin();
		// This card is made a vendor card so the activation screen can be seen refusing it.
		DesfireEV1CardSimulator vendorCard = blankCard("04C0CA4D000101");
		DesfireEV1CardReader2 r = reader(vendorCard);
		r.personalizeVendorCard("vendor", "vendor", "vendor123");
		r.commit();
		DesfireEV1CardSimulator card = blankCard("04C0CA4D000102");

		d.clickText("Beneficiary card activation");
		// Short code BEN701 picks the sample beneficiary whose name the activated card must then
		// hold.
		d.type("shortCode", "BEN701");
		d.click("nextButton");
		d.top(CardActivationActivity.class);

		tap(vendorCard);
		assertTrue(d.screenText(), d.screenText().contains("This card is already a vendor card of vendor."));
		d.clickText("OK");

		tap(card);
		d.top(ActivateBeneficiaryCardActivity.class);
		assertTrue(d.screenText(), d.screenText().contains("The card is activated for Fatima Bello."));
		d.clickText("OK");
		assertEquals("Fatima Bello", reader(card).readFullName((String) null));

		d.back();
		d.click("btn_sync");
		// Sync uploads exactly one registration, with the card's UID as chipId and the owner's id
		// as cardOwnerId.
		assertEquals(1, d.platform.uploads("uploadBeneficiaryCardRegistrationData2").size());
		JsonObject registration = d.platform.uploads("uploadBeneficiaryCardRegistrationData2").get(0).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("04C0CA4D000102", registration.get("chipId").getAsString());
		assertEquals("c7a1d0e2-4b3f-4c8a-9e21-0d5f7a3b9c04", registration.get("cardOwnerId").getAsString());
	}

	@Test
	public void c3CardStatus() throws Exception {
		loginAsAdmin();
		DesfireEV1CardSimulator card = mosesCard();
		// a sale of 12.50 USD from wallet 0, as a checkout writes it
		DesfireEV1CardReader2 r = reader(card);
		// Logs a sale of 1250 hundredths from wallet 0 and takes the same amount off the wallet,
		// so the status page shows both the history line and the lowered balance.
		r.logTransaction("a1b2c3d4e5f60718", UUID.fromString(app().getLoginInfo().getMemberId()), new Date(), 1250, 301);
		r.decrement(0, 1250);
		r.commit();
		d.clickText("Card status");
		d.top(CardStatusActivity.class);

		// The card is pulled away after 8 commands, during the read. The retry must then show the
		// name, the chip id with its extension, the wallet and the logged sale.
		tapAndPullAway(card, 8);
		assertTrue(d.screenText(), d.screenText().contains("The card was moved while it was being read"));
		d.clickText("OK");

		tap(card);
		String text = d.screenText();
		assertTrue(text, text.contains("Moses Okoro"));
		assertTrue(text, text.contains("04C0CA4D000702-STAT"));
		assertTrue(text, text.contains("Cash Grant 2026"));
		assertTrue(text, text.contains("62.50 USD"));
		assertTrue(text, text.contains("Cash Grant 2026  12.50 USD"));

		// a fast sale from the wallet: more than the 62.50 on it is refused, 20.00 goes through the
		// basket, the PIN and the second tap
		d.clickText("Sell");
		// 62.51 is one hundredth more than the 62.50 left on the wallet, so it is refused before
		// the basket is reached.
		d.type("value", "62.51");
		d.clickText("OK");
		assertTrue(d.screenText(), d.screenText().contains("Not enough credits"));
		d.clickText("OK");
		fastSale(card, "20");
		// 62.50 minus the 20.00 sold leaves 42.50.
		assertTrue(d.screenText(), d.screenText().contains("Total\n20.00 USD\nRemaining\n42.50 USD"));

		// New sale lists the wallet as the card now holds it, and sells 10.00 more from it
		d.clickText("New sale");
		assertTrue(d.screenText(), d.screenText().contains("42.50 USD") && !d.screenText().contains("62.50 USD"));
		fastSale(card, "10");
		assertTrue(d.screenText(), d.screenText().contains("Total\n10.00 USD\nRemaining\n32.50 USD"));
		// The raw wallet value has lost 1250 + 2000 + 1000 = 4250 since the card was written,
		// giving 999995750.
		assertEquals(1000000000 - 1250 - 2000 - 1000, reader(card).readWalletValue(0));

		d.back();
		d.back();
		d.click("btn_sync");
		// Both sales go up in the first uploadSales batch; their order is not fixed, so the totals
		// are compared as a set.
		JsonArray sales = d.platform.uploads("uploadSales").get(0).getAsJsonArray();
		assertEquals(2, sales.size());
		Set<String> totals = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			JsonObject sale = sales.get(i).getAsJsonObject();
			totals.add(sale.get("totalAmount").getAsString());
			assertEquals("c7a1d0e2-4b3f-4c8a-9e21-0d5f7a3b9c06", sale.getAsJsonArray("salesPayments").get(0).getAsJsonObject().get("beneficiaryCard_id").getAsString());
		}
		assertEquals(new HashSet<>(Arrays.asList("20.00", "10.00")), totals);
	}

	@Test
	public void c4CardReset() throws Exception {
		loginAsAdmin();
		DesfireEV1CardSimulator card = mosesCard();
		// 1250 is spent first so the test can see the reset restore the wallet.
		DesfireEV1CardReader2 spent = reader(card);
		spent.decrement(0, 1250);
		spent.commit();
		// This card is built but never formatted, so the app's application is missing and the
		// reset stops with the card's own error.
		DesfireEV1CardSimulator notOurs = new DesfireEV1CardSimulator(uid("04C0CA4D000401"));
		d.clickText("Card reset");
		d.top(ResetCardActivity.class);

		tap(notOurs);
		assertTrue(d.screenText(), d.screenText().contains("Requested AID not present on PICC"));
		d.clickText("OK");

		tap(card);
		assertTrue(d.screenText(), d.screenText().contains("The card data has been deleted."));
		assertTrue(d.screenText(), d.screenText().contains("Moses Okoro"));
		// The reset reports the chip id to the platform through resetCardAndGetDiversifiedKey4.
		assertEquals("04C0CA4D000702", d.platform.uploads("resetCardAndGetDiversifiedKey4").get(0).getAsJsonObject().get("chipId").getAsString());
		d.clickText("OK");
		DesfireEV1CardReader2 r = reader(card);
		// After the reset the extension reads blank, the name reads empty, and the wallet is back
		// at 1000000000 despite the 1250 spent.
		assertEquals("", r.readChipIdExtension().trim());
		assertEquals("", r.readFullName((String) null));
		assertEquals(1000000000, r.readWalletValue(0));
	}
}
