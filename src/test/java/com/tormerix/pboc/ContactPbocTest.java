/*
 * Runs complete contact-card PBOC transactions through the shared PBOCBinder. Each test presents a
 * card with AppSide.card, starts a transfer and answers the callbacks in the order the kernel
 * raises them: application selection, amount, card information, certificate check, PIN, then the
 * online request and the host reply. Results are checked from the final callback's intent (codes
 * 513 and 516 and the result extras) and by reading kernel data back through the binder
 * afterwards, such as TLV tags and the script result. setUp clears presented cards so each test
 * sees only its own.
 */
package com.tormerix.pboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pos.sdk.card.PosPresentedCard;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.RIDOperatorPara;
import com.tormerix.utils.CUPParam;
import com.tormerix.utils.BCDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Contact (IC) PBOC transactions through ServiceManager.getInstence().getPboc(), issue 5 job 1,
 * with a card in the IC slot and the app's side played by AppSide.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPbocTest {

	/**
	 * Transaction type codes handed to startTransfer; the tests show SALE running the usual flow
	 * and EC_LOAD skipping the PIN request.
	 */
	private static final int SALE = 258;
	private static final int EC_LOAD = 288;
	private static final int IC = InputPBOCInitData.USE_IC_CARD;

	@Before
	public void setUp() {
		AppSide.reset();
	}

	/** Card found, card info confirmed, online PIN, online request, host approves: 513. */
	@Test
	public void contactOnlineApproved() throws Exception {
		AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010101", 0x42);
		AppSide app = new AppSide().start(SALE, 1000, IC, false);

		assertEquals(259, app.await("onFindingCard")[1]);
		app.await("onStartPBOC");
		OutputCardInfoData info = new OutputCardInfoData(app.awaitIntent("onConfirmCardInfo"));
		assertEquals(AppSide.PAN, info.getPAN());
		assertEquals("622202*********0123", info.getMaskedPAN());
		assertEquals("1230", info.getExpiredDate());
		assertEquals("01", info.getCardSN());
		assertEquals(AppSide.PAN + "D30122010000012345", info.getTrack());
		app.pboc.confirmCardInfo();

		// Argument 1 is the online flag. It is true here, so the PIN goes through the pad under
		// the keys that enterOnlinePin loads.
		assertEquals(true, app.await("onRequestInputPIN")[1]);
		byte[] pinData = AppSide.enterOnlinePin(info.getPAN(), "1234");
		assertEquals(16, pinData.length);
		app.pboc.comfirmPinpad(pinData);
		OutputPBOCAAData aa = new OutputPBOCAAData(app.awaitIntent("onAARequestOnlineProcess"));
		assertEquals("622202*********0123", aa.getMaskedPan());
		assertEquals(16, aa.getTCData().length());
		// The IC data opens with tag 9F26, length 08 and the same cryptogram that getTCData
		// returns, so the two must agree.
		assertTrue(aa.getICData().startsWith("9F2608" + aa.getTCData()));
		assertTrue(aa.getICData().contains("9F270180"));

		// The reply's ARPC and script come back through the kernel: tag 91 holds the ARPC, and the
		// script result 2011223344 is what the result intent reports behind DF3105.
		app.pboc.inputOnlineProcessResult(AppSide.hostReply("00", "1122334455667788", SCRIPT));
		assertEquals(513, app.awaitResult());
		OutputPBOCResult result = new OutputPBOCResult(app.last);
		assertEquals(0, result.getResult());
		assertEquals("A000000333010101", app.last.getStringExtra("AID"));
		assertEquals("0011", app.last.getStringExtra("ATC"));
		assertEquals("0000040800", app.last.getStringExtra("TVR"));
		assertEquals(16, result.getTCData().length());
		assertEquals("DF31052011223344", result.getScriptData());
		// the kernel's data after the transaction, read through the binder
		assertEquals("2011223344", hex(app.pboc.getScriptResult()));
		assertEquals("1122334455667788", hex(app.pboc.getEmvTlvData(0x91)));
		assertEquals("40", hex(app.pboc.getEmvTlvData(0x9F27)));
		assertEquals(0, app.pboc.getLastErrorCode());
	}

	/** A card asking for an offline PIN checks it; the kernel records that CVM, not an online PIN. */
	@Test
	public void offlinePinIsRecordedAsTheCvmAskedFor() throws Exception {
		PosPresentedCard c = AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010101", 0x41);
		// Gives the card a 9000 reply for the command the offline PIN check is expected to send,
		// so the verification succeeds.
		c.apdus.put("0020008008241234FFFFFFFFFF", "9000");
		AppSide app = new AppSide().start(SALE, 1000, IC, false);
		app.await("onConfirmCardInfo");
		app.pboc.confirmCardInfo();
		// The flag is false here: the card checks the PIN, and the card's status word is what goes
		// back to comfirmPinpad.
		assertEquals(false, app.await("onRequestInputPIN")[1]);
		byte[] answer = AppSide.enterOfflinePin("1234");
		assertEquals("9000", hex(answer));
		app.pboc.comfirmPinpad(answer);
		app.await("onAARequestOnlineProcess");
		// The kernel's record of the method used (9F34) and the cleared TVR bit show that no
		// online PIN was counted.
		assertEquals("010002", hex(app.pboc.getEmvTlvData(0x9F34)));
		assertEquals(0, app.pboc.getEmvTlvData(0x95)[2] & 0x04);
	}

	/** An issuer script (template 72, script id 11223344, one command). */
	private static final String SCRIPT = "720E9F18041122334486058424000000";

	private static String hex(byte[] b) {
		return BCDHelper.bcdToString(b, 0, b.length);
	}

	/**
	 * The host declines the online request: 516, or no result data on the synchronous reply.
	 * Started without an amount, the first transaction asks the app for it. Between the two the
	 * card's CA key (E1) is removed, so the second finds none (TVR byte 1 bit 08).
	 */
	@Test
	public void onlineDeclined() throws Exception {
		AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010101", 0x1F);
		// An amount of 0 makes the kernel ask for one with onRequestAmount, which setAmount
		// answers.
		AppSide app = new AppSide().start(SALE, 0, IC, false);
		app.await("onRequestAmount");
		app.pboc.setAmount(1000);
		app.await("onConfirmCardInfo");
		app.pboc.confirmCardInfo();
		app.await("onAARequestOnlineProcess");
		assertEquals(0, app.pboc.getEmvTlvData(0x95)[0] & 0x08);
		// Response code 05 without an ARPC or a script ends in 516.
		app.pboc.inputOnlineProcessResult(AppSide.hostReply("05", null, null));
		assertEquals(516, app.awaitResult());

		// updateRID returns true once the key is removed; the next transaction then starts with
		// the same card.
		assertTrue(app.pboc.updateRID(RIDOperatorPara.REMOVE, CUPParam.ca_data[0]));
		app = new AppSide().start(SALE, 1000, IC, false);
		app.await("onConfirmCardInfo");
		app.pboc.confirmCardInfo();
		app.await("onAARequestOnlineProcess");
		assertEquals(0x08, app.pboc.getEmvTlvData(0x95)[0] & 0x08);
		Intent back = new Intent();
		// The synchronous call returns 0 and fills back, and a decline leaves getResult at -1.
		assertEquals(0, app.pboc.inputOnlineProcessResultSyn(AppSide.hostReply("05", null, null), back));
		assertEquals(-1, new OutputPBOCResult(back).getResult());
	}

	/**
	 * With EC support the amount decides: above the floor limit (100.00) the transaction goes
	 * online, answered through inputOnlineProcessResultSyn with an ARPC and a script; within it
	 * the card approves offline (here after the holder's passport is checked) and reports no script.
	 */
	@Test
	public void floorLimitDecidesOfflineOrOnline() throws Exception {
		PosPresentedCard c = AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010101", 0x20);
		// A certificate type and number on the card make the kernel raise onConfirmCertInfo, which
		// must be confirmed with confirmCerInfo before the flow goes on.
		AppSide.tag(c, 0x9F62, "02");
		c.emvTlv.put(0x9F61, "G12345678".getBytes());
		// 10001 cents is just over the 10000 floor limit, so this run goes online. The second run
		// uses exactly 10000 and stays offline, which shows the limit itself counts as within the
		// floor.
		AppSide app = new AppSide().start(SALE, 10001, IC, true);
		app.await("onConfirmCardInfo");
		app.pboc.confirmCardInfo();
		app.await("onConfirmCertInfo");
		app.pboc.confirmCerInfo();
		app.await("onAARequestOnlineProcess");
		Intent back = new Intent();
		assertEquals(0, app.pboc.inputOnlineProcessResultSyn(AppSide.hostReply("00", "C1C2C3C4C5C6C7C83030", SCRIPT), back));
		OutputPBOCResult result = new OutputPBOCResult(back);
		assertEquals(0, result.getResult());
		assertEquals(16, result.getTCData().length());
		assertEquals("C1C2C3C4C5C6C7C83030", hex(app.pboc.getEmvTlvData(0x91)));
		assertEquals("2011223344", hex(app.pboc.getScriptResult()));
		assertEquals("DF31052011223344", result.getScriptData());

		app = new AppSide().start(SALE, 10000, IC, true);
		app.await("onConfirmCardInfo");
		app.pboc.confirmCardInfo();
		// Argument 2 of onConfirmCertInfo is the certificate number, read back as stored in 9F61.
		assertEquals("G12345678", app.await("onConfirmCertInfo")[2]);
		app.pboc.confirmCerInfo();
		assertEquals(513, app.awaitResult());
		// seen records every callback taken, so the online request's absence from it shows the
		// approval was offline.
		assertFalse(app.seen.contains("onAARequestOnlineProcess"));
		assertNull(new OutputPBOCResult(app.last).getScriptData());
	}

	/**
	 * An EC load from the holder's account (288) skips cardholder verification (no PIN asked) and
	 * goes online; a host reply without a response code declines it: 516.
	 */
	@Test
	public void ecLoadSkipsCvmAndReplyWithoutCodeDeclines() {
		AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010101", 0x42);
		AppSide app = new AppSide().start(EC_LOAD, 1000, IC, false);
		app.await("onConfirmCardInfo");
		app.pboc.confirmCardInfo();
		app.await("onAARequestOnlineProcess");
		assertFalse(app.seen.contains("onRequestInputPIN"));
		// All three reply fields are null, so the reply carries no response code at all.
		app.pboc.inputOnlineProcessResult(AppSide.hostReply(null, null, null));
		assertEquals(516, app.awaitResult());
	}

	/** Several applications: the app is asked and its choice is the one transacted. */
	@Test
	public void severalApplications() {
		PosPresentedCard c = AppSide.card(PosPresentedCard.KIND_CONTACT_CPU, AppSide.PAN, "A000000333010101", 0x1F);
		c.emvAids = new String[]{"A000000333010101", "A000000333010102"};
		c.emvLabels = new String[]{"DEBIT", "CREDIT"};
		AppSide app = new AppSide().start(SALE, 1000, IC, false);
		@SuppressWarnings("unchecked")
		List<String> apps = (List<String>) app.await("onSelectApplication")[1];
		assertEquals(Arrays.asList("DEBIT", "CREDIT"), apps);
		// The choice is 1-based: 2 picks the second AID and label, as the AID and APP_LABEL extras
		// confirm.
		app.pboc.selectApplication(2);
		app.await("onConfirmCardInfo");
		app.pboc.confirmCardInfo();
		app.await("onAARequestOnlineProcess");
		app.pboc.inputOnlineProcessResult(AppSide.hostReply("00", null, null));
		assertEquals(513, app.awaitResult());
		assertEquals("A000000333010102", app.last.getStringExtra("AID"));
		assertEquals("CREDIT", app.last.getStringExtra("APP_LABEL"));
	}
}
