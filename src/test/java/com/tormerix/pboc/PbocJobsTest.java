/*
 * Exercises card reading, the EC balance and card log, parameter loading and error reporting
 * through the PBOC service, with AppSide playing the app. In each test a card is presented first
 * and a transaction is then started. The test waits for the named callback and checks the data it
 * carries, often by wrapping the callback's Intent in one of the Output* readers. The AID and CA
 * key tables persist across transactions, so the parameters test relies on the order of its loads,
 * removals and restarts.
 */
package com.tormerix.pboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pos.sdk.card.PosPresentedCard;
import com.tormerix.define.AIDOperatorPara;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCErrorResult;
import com.tormerix.define.RIDOperatorPara;
import com.tormerix.utils.CUPParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Issue 5 jobs 3 to 6 through ServiceManager.getInstence().getPboc(): magnetic stripe, EC balance
 * and card log, parameters, and the errors an app is told of.
 */
@RunWith(RobolectricTestRunner.class)
public class PbocJobsTest {

	/**
	 * Transaction types passed to start(); the tests check only the flows these values lead to,
	 * not what the numbers mean.
	 */
	private static final int SALE = 258;
	private static final int BALANCE = 280;
	private static final int CARD_LOG = 281;
	/**
	 * Card-interface flags that are OR-ed into start()'s third argument to say which readers card
	 * search may use.
	 */
	private static final int IC = InputPBOCInitData.USE_IC_CARD;
	private static final int RF = InputPBOCInitData.USE_RF_CARD;
	private static final int MAG = InputPBOCInitData.USE_MAG_CARD;

	@Before
	public void setUp() {
		// Runs before every test; the parameters and EC tests also call it partway through, before
		// they present a fresh card.
		AppSide.reset();
	}

	/** A swiped card: PAN, tracks, expiry and service code from its track 2 (no track 3). */
	@Test
	public void magneticStripe() {
		PosPresentedCard c = new PosPresentedCard(PosPresentedCard.KIND_MAGSTRIPE);
		// Track 1 also carries expiry and service code after its second separator, but the comment
		// above says they are taken from track 2.
		c.tracks[0] = "B" + AppSide.PAN + "^ZHANG/SAN^3012201";
		// After '=' the first four digits, 3012, are the expiry and the next three, 201, the
		// service code; both are asserted below.
		c.tracks[1] = AppSide.PAN + "=30122010000012345";
		// The card must be in the field before start(), because card search begins as soon as the
		// transaction starts.
		c.present();
		AppSide app = new AppSide().start(SALE, 1000, MAG | IC, false);
		Object[] found = app.await("onFindingCard");
		// For a swiped card the second callback argument is 258; a contactless card gives 260 in
		// QPbocTest.
		assertEquals(258, found[1]);
		OutputMagCardInfo mag = new OutputMagCardInfo((Intent) found[2]);
		assertEquals(AppSide.PAN, mag.getPAN());
		// The mask keeps the first six and last four digits and stars the nine between, so
		// AppSide.PAN has 19 digits.
		assertEquals("622202*********0123", mag.getMaskedPAN());
		assertEquals("3012", mag.getExpiredDate());
		assertEquals("201", mag.getServiceCode());
		assertEquals(c.tracks[1], mag.getTrack(2));
		// Only tracks[0] and tracks[1] were set, so tracks 1 and 2 are reported and track 3 is
		// absent.
		assertTrue(mag.hasTrack(1) && mag.hasTrack(2));
		assertFalse(mag.hasTrack(3));
	}

	/** The EC balance of a contact card and the log of a contactless card. */
	@Test
	public void ecBalanceAndCardLog() {
		PosPresentedCard c = AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010106", 0x1F);
		// Set on the returned card before start(), so the balance is already there when the kernel
		// reads it.
		c.emvEcBalance = 12345;
		AppSide app = new AppSide().start(BALANCE, 0, IC, true);
		Intent balance = app.awaitIntent("onReadECBalance");
		assertEquals(12345, balance.getIntExtra("balance", -1));
		assertEquals("0156", balance.getStringExtra("currency"));
		// readEcBalance() gives the same value as the onReadECBalance callback.
		assertEquals(12345, app.pboc.readEcBalance());

		// Resets between the two halves so the contact card above isn't found during the
		// contactless log read.
		AppSide.reset();
		c = AppSide.card(PosPresentedCard.KIND_CONTACTLESS_CPU, AppSide.PAN, "A000000333010101", 0x1F);
		// Two log entries; the test checks that they come back in the same order and with the same
		// text.
		c.emvLogs = Arrays.asList("9A261201|9F02000000001000", "9A261130|9F02000000000500");
		app = new AppSide().start(CARD_LOG, 0, RF, false);
		OutputOfflineRecord log = new OutputOfflineRecord(app.awaitIntent("onReadCardOfflineRecord"));
		assertEquals(2, log.getRecordSize());
		assertEquals(c.emvLogs.get(0), log.getRecord(0));
		assertEquals(c.emvLogs.get(1), log.getRecord(1));
	}

	/**
	 * Default AIDs and CA keys load once; updateAID/updateRID take hex TLV (a wrong checksum is
	 * refused) and remove one AID or all; the merchant name reaches the kernel; stopTransfer ends
	 * card search.
	 */
	@Test
	public void parameters() {
		AppSide app = new AppSide();
		// Clears both tables before the RID checks below start from them.
		app.pboc.DelAid();
		app.pboc.DelCapk();
		String key = CUPParam.ca_data[1];
		assertTrue(app.pboc.updateRID(0, key));
		// Alters only the last hex digit: '0' becomes '1' and anything else becomes '0', so the
		// text always differs from key and its checksum no longer matches.
		assertFalse(app.pboc.updateRID(0, key.substring(0, key.length() - 1) + (key.endsWith("0") ? "1" : "0")));

		app.pboc.setMerchantName("SHOP 1");
		// Compares only the first 6 bytes, the length of "SHOP 1", because the rest of the
		// MerchName array is not asserted.
		assertEquals("SHOP 1", new String(app.pboc.getPosTermPara().MerchName, 0, 6));

		// the defaults are loaded by the first transaction: a UnionPay card is supported
		AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010101", 0x1F);
		// This first transaction is what loads the default AIDs and CA keys, and only once; the
		// removals that follow stay in force for later transactions.
		app.start(SALE, 1000, IC, false);
		app.await("onConfirmCardInfo");
		// Ends the transaction at the card-info step so the next start() begins afresh.
		app.pboc.stopTransfer();

		// not loaded again: with every AID removed no application is supported, the app is sent to the stripe
		assertTrue(app.pboc.updateAID(AIDOperatorPara.REMOVE_ALL, ""));
		app = new AppSide().start(SALE, 1000, IC, false);
		// With no AID loaded, the same contact card now fails with 65281 instead of reaching card
		// info.
		assertEquals(65281, new OutputPBOCErrorResult(app.awaitIntent("onError")).getErrorCode());
		// Passing 0 as the operation adds the AID back, as updateRID(0, key) above added the key.
		assertTrue(app.pboc.updateAID(0, CUPParam.aid_data[0]));
		// removing that one AID takes the application away again; a text with a stray byte is refused
		assertTrue(app.pboc.updateAID(AIDOperatorPara.REMOVE, CUPParam.aid_data[0]));
		app = new AppSide().start(SALE, 1000, IC, false);
		assertEquals(65281, new OutputPBOCErrorResult(app.awaitIntent("onError")).getErrorCode());
		// One extra byte after valid TLV makes both updates fail, for AIDs and CA keys alike.
		assertFalse(app.pboc.updateAID(AIDOperatorPara.ADD, CUPParam.aid_data[0] + "DF"));
		assertFalse(app.pboc.updateRID(RIDOperatorPara.ADD, key + "DF"));

		AppSide.reset();
		app = new AppSide().start(SALE, 1000, IC, false);
		// The stop comes before any card is presented, so the card put in the field afterwards
		// must not be found.
		app.pboc.stopTransfer();
		AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010101", 0x1F);
		// Collects callbacks for 500 ms and expects no onFindingCard among them.
		assertFalse(app.drain(500).contains("onFindingCard"));
	}

	/** Detect timeout (-8) and a step that fails (no EC balance on the card: 65292). */
	@Test
	public void errors() {
		// No card is presented, so card detection times out and reports -8.
		Intent timeout = new AppSide().start(SALE, 1000, IC, false).awaitIntent("onError");
		assertEquals(-8, new OutputPBOCErrorResult(timeout).getErrorCode());

		AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010101", 0x1F);
		// This card has no emvEcBalance set, so the balance step fails with 65292.
		Intent noBalance = new AppSide().start(BALANCE, 0, IC, false).awaitIntent("onError");
		assertEquals(65292, new OutputPBOCErrorResult(noBalance).getErrorCode());
	}
}
