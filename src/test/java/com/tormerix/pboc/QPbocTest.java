/*
 * Runs contactless (qPBOC) transactions and checks how each card setup drives the outcome: an
 * online request, offline approval or decline, fallback to the contact or standard PBOC flow, the
 * simple flow of a void, and an unsupported AID. Each test builds a card with AppSide.card,
 * adjusts its tags with AppSide.tag, and starts a transaction with the RF interface only. It then
 * follows the callbacks, answering online requests with AppSide.hostReply through
 * inputOnlineProcessResult. Results are read through awaitResult() and the Intent that AppSide
 * keeps in last.
 */
package com.tormerix.pboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pos.sdk.card.PosPresentedCard;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputPBOCErrorResult;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.OutputQPBOCResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Contactless (qPBOC) transactions through ServiceManager.getInstence().getPboc(), issue 5 job 2,
 * with a card held to the RF field and the app's side played by AppSide.
 */
@RunWith(RobolectricTestRunner.class)
public class QPbocTest {

	/**
	 * Transaction types for start(); VOID is used only to reach the simple flow.
	 */
	private static final int SALE = 258;
	private static final int VOID = 259;
	private static final int RF = InputPBOCInitData.USE_RF_CARD;

	@Before
	public void setUp() {
		// Runs before every test, so each test presents its own card.
		AppSide.reset();
	}

	/** A qPBOC card; 9F6C marks the card's qPBOC support. */
	private static PosPresentedCard qpbocCard(String aid) {
		// A contactless card whose 9F6C tag starts as "0000"; tests that need other card behaviour
		// set 9F6C again on the returned card.
		PosPresentedCard c = AppSide.card(PosPresentedCard.KIND_CONTACTLESS_CPU, AppSide.PAN, aid, 0x1F);
		AppSide.tag(c, 0x9F6C, "0000");
		return c;
	}

	/** Online request (64257) with the card's data, then the host's approval: 513. */
	@Test
	public void contactlessOnlineApproved() {
		qpbocCard("A000000333010101");
		AppSide app = new AppSide().start(SALE, 1000, RF, false);
		// 260 is the second onFindingCard argument for a contactless card.
		assertEquals(260, app.await("onFindingCard")[1]);
		assertEquals(64257, app.awaitResult());
		// awaitResult() stores the result Intent in last, which is read here before the host reply
		// replaces it.
		OutputQPBOCResult q = new OutputQPBOCResult(app.last);
		assertEquals(AppSide.PAN, q.getPAN());
		assertEquals("622202*********0123", q.getMaskedPan());
		assertEquals("3012", q.getExpiredDate());
		// The card sequence number comes back as two digits, "01".
		assertEquals("01", q.getCardSN());
		// Checks that the cryptogram data the card returned is among the IC data sent online.
		assertTrue(q.getICData().contains("9F270180"));

		// Answering the online request (64257) with response code "00" lets the transaction finish
		// with 513.
		app.pboc.inputOnlineProcessResult(AppSide.hostReply("00", "1122334455667788", null));
		assertEquals(513, app.awaitResult());
		assertEquals("A000000333010101", app.last.getStringExtra("AID"));
	}

	/**
	 * With EC support and the amount within the floor limit the card approves offline (TC). The
	 * amount (50.00) is below the cardholder verification limit (1000.00), so no CVM is performed
	 * although the card asks for an online PIN above it.
	 */
	@Test
	public void contactlessOfflineApproved() {
		// The 9F6C value set here is what, together with the EC flag passed to start(), lets the
		// card approve offline.
		AppSide.tag(qpbocCard("A000000333010101"), 0x9F6C, "8000");
		// Amount 5000 is 50.00 in minor units, below the 1000.00 cardholder verification limit
		// named in the comment above.
		AppSide app = new AppSide().start(SALE, 5000, RF, true);
		assertEquals(513, app.awaitResult());
		OutputPBOCResult r = new OutputPBOCResult(app.last);
		assertEquals(0, r.getResult());
		// The TC extra and getTCData() are read from the same Intent and must agree.
		assertEquals(r.getTCData(), app.last.getStringExtra("TC"));
		assertTrue(r.getScriptData().contains("9F270140"));
		// The CVM result the test expects when no verification is performed.
		assertEquals("1F0002", app.last.getStringExtra("CVMR"));
	}

	/**
	 * A card that asks to switch interface when fDDA cannot succeed (no CA key for its index E9)
	 * goes on over the contact interface.
	 */
	@Test
	public void switchToContactWhenFddaCannotSucceed() {
		PosPresentedCard c = qpbocCard("A000000333010101");
		AppSide.tag(c, 0x9F6C, "1000");
		// Points the card at CA key index E9; no key with that index is loaded, so fDDA can't
		// succeed and the card turns to the contact interface.
		AppSide.tag(c, 0x8F, "E9");
		AppSide app = new AppSide().start(SALE, 1000, RF, true);
		// Reaching onConfirmCardInfo shows the transaction went on instead of ending in an error.
		assertEquals(AppSide.PAN, new OutputCardInfoData(app.awaitIntent("onConfirmCardInfo")).getPAN());
	}

	/** A card without qPBOC goes on as standard PBOC: card info, online request, 513. */
	@Test
	public void switchToStandardPboc() {
		// Built without qpbocCard, so no 9F6C tag is present and the kernel runs standard PBOC.
		AppSide.card(PosPresentedCard.KIND_CONTACTLESS_CPU, AppSide.PAN, "A000000333010101", 0x1F);
		AppSide app = new AppSide().start(SALE, 20000, RF, false);
		assertEquals(AppSide.PAN, new OutputCardInfoData(app.awaitIntent("onConfirmCardInfo")).getPAN());
		// The standard flow waits here until the app confirms the card info; without this call
		// onAARequestOnlineProcess never arrives.
		app.pboc.confirmCardInfo();
		app.await("onAARequestOnlineProcess");
		app.pboc.inputOnlineProcessResult(AppSide.hostReply("00", null, null));
		assertEquals(513, app.awaitResult());
	}

	/** A void takes the simple flow, which hands on the card data it read. */
	@Test
	public void simpleFlowHandsOnCardData() {
		qpbocCard("A000000333010101");
		// Amount 0: a void collects the card data without an amount to authorise.
		AppSide app = new AppSide().start(VOID, 0, RF, false);
		OutputCardInfoData info = new OutputCardInfoData(app.awaitIntent("onConfirmCardInfo"));
		assertEquals(AppSide.PAN, info.getPAN());
		assertEquals("622202*********0123", info.getMaskedPAN());
		assertEquals("01", info.getCardSN());
		// The simple flow gives the expiry as six digits, "301231", whereas the qPBOC result above
		// gave four, "3012".
		assertEquals("301231", info.getExpiredDate());
		// Ends the transaction, which otherwise waits for the card-info confirmation.
		app.pboc.stopTransfer();
	}

	/** An expired card whose issuer denies expired use declines offline (AAC): 516. */
	@Test
	public void contactlessDeclined() {
		PosPresentedCard c = qpbocCard("A000000333010101");
		// An expiry date already passed, so the card is expired.
		AppSide.tag(c, 0x5F24, "200131");
		// The issuer setting that, as the comment above states, denies expired use, making the
		// card decline offline with 516.
		AppSide.tag(c, 0x9F0E, "0040000000");
		assertEquals(516, new AppSide().start(SALE, 1000, RF, true).awaitResult());
	}

	/** A foreign card: the terminal supports its AID, but it is no UnionPay card (1001). */
	@Test
	public void foreignContactlessCard() {
		AppSide app = new AppSide();
		// TLV that adds the terminal AID A0000000031010, so the AID is supported and the failure
		// below comes from the card not being a PBOC card.
		assertTrue(app.pboc.updateAID(0, "9F0607A0000000031010DF0101009F08020096DF13050010000000"
				+ "9F1B0400002710"));
		qpbocCard("A0000000031010");
		app.start(SALE, 1000, RF, false);
		OutputPBOCErrorResult err = new OutputPBOCErrorResult(app.awaitIntent("onError"));
		// The error is raised in the PBOC state with code 1001, not by a missing AID.
		assertEquals("PBOC", err.getState());
		assertEquals(1001, err.getErrorCode());
	}
}
