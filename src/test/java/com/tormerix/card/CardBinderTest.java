/*
 * Places cards in reach of the reader with PosPresentedCard, opens a detect mode through the card
 * binder and checks the type it reports, then drives the APDU, M1, SLE4442, ISO 15693 and ID card
 * calls on the opened card. The tests expect type 0 for no card, 1 for a contact or PSAM card, 2
 * for a contactless card, 4 for a magstripe and 8 for a memory card. setUp empties the reader
 * first, so no test sees another's cards.
 */
package com.tormerix.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosPresentedCard;
import com.pos.sdk.utils.PosByteArray;
import com.tormerix.define.ApduResult;
import com.tormerix.define.Card15693Modes;
import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.interfaces.OnViccTransmitListener;
import com.tormerix.services.CardBinder;
import com.tormerix.services.CardService;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.BCDHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Card reader jobs through ServiceManager.getInstence().getCard() and CardService, on cards
 * presented to the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardBinderTest {

	private CardBinder card;

	@Before
	public void setUp() {
		PosPresentedCard.withdrawAll();
		card = ServiceManager.getInstence().getCard();
		// removeCard drops the binder's opened card; afterwards APDUs give null, as
		// exchangesApdusAndEmvGetData checks.
		card.removeCard();
	}

	/** Records the callbacks of one callback-form detect. */
	static class Detect implements OnDetectListener {
		final CountDownLatch latch = new CountDownLatch(1);
		/**
		 * Counts every callback so a late duplicate is caught.
		 */
		final AtomicInteger calls = new AtomicInteger();
		/**
		 * volatile: the callbacks may run on a thread other than the test's.
		 */
		volatile int type;
		volatile int error;
		volatile String message;

		@Override
		public void onSuccess(int cardType) {
			type = cardType;
			calls.incrementAndGet();
			latch.countDown();
		}

		@Override
		public void onError(int errorCode, String msg) {
			error = errorCode;
			message = msg;
			calls.incrementAndGet();
			latch.countDown();
		}

		Detect await() throws InterruptedException {
			assertTrue(latch.await(5, TimeUnit.SECONDS));
			// The pause gives a duplicate callback time to arrive before the count must be exactly
			// 1.
			Thread.sleep(100);
			assertEquals(1, calls.get());
			return this;
		}
	}

	private static PosPresentedCard present(int kind, int slot, String atrOrUid) {
		PosPresentedCard c = new PosPresentedCard(kind);
		c.slot = slot;
		// RF kinds are identified by uid, the others by atr.
		if (c.isRf()) {
			c.uid = h(atrOrUid);
		} else {
			c.atr = h(atrOrUid);
		}
		c.present();
		return c;
	}

	private static byte[] h(String hex) {
		return BCDHelper.StrToBCD(hex);
	}

	private static String x(byte[] b) {
		return BCDHelper.bcdToString(b, 0, b.length);
	}

	private String apdu(String cmd) {
		ApduResult r = card.transmitApduToCard(h(cmd));
		// Reply data then status word as hex, e.g. "A1A2A3A4" and "9000" give "A1A2A3A49000"; null
		// when no result comes back, as with no opened card.
		return r == null ? null : x(r.getRep().buffer) + x(r.getSw().buffer);
	}

	@Test
	public void detectsPresentedCardInCallbackAndSyncForms() throws Exception {
		PosPresentedCard psam = present(PosPresentedCard.KIND_PSAM, 1, "3B6800");
		Detect d = new Detect();
		card.openPsamAndDetect(3000, d);
		assertEquals(1, d.await().type);
		// Slot 2 is empty, so the PSAM2 detect reports 0.
		assertEquals(0, card.openPsam2AndDetect());
		// A PSAM alone does not count as an inserted card; the contact CPU card in slot 0 does.
		assertFalse(card.isCardInster());
		PosPresentedCard cpu = present(PosPresentedCard.KIND_CONTACT_CPU, 0, "3B6501");
		assertTrue(card.isCardInster());
		assertEquals(1, card.openPsamAndDetectNotCloseOtherCard());

		cpu.withdraw();
		psam.withdraw();
		PosPresentedCard mag = new PosPresentedCard(PosPresentedCard.KIND_MAGSTRIPE);
		mag.tracks[1] = "6225880000000001=2512";
		mag.present();
		assertEquals(4, card.openM1_MagAndDetect());
		present(PosPresentedCard.KIND_M1, 0, "A1B2C3D4");
		assertEquals(2, card.openM1AndDetect());
		Detect all = new Detect();
		// The magstripe card is still presented, yet the all-modes detect reports the M1 card's 2.
		card.openAllAndDetect(3000, all);
		assertEquals(2, all.await().type);
	}

	@Test
	public void noCardWithinTimeoutGivesOneTimeoutErrorAndALateCardIsFound() throws Exception {
		Detect d = new Detect();
		// With no card, after 200 ms the listener gets a single onError with code 1.
		card.openM1_MagAndDetect(200, d);
		d.await();
		assertEquals(1, d.error);
		assertEquals("Find card timeout", d.message);

		Detect late = new Detect();
		card.openMemoryAndDetect(3000, late);
		// A card arriving 200 ms into a 3000 ms detect is still found.
		Thread.sleep(200);
		present(PosPresentedCard.KIND_SLE4442, 0, "A2131091");
		assertEquals(8, late.await().type);
	}

	@Test
	public void detectReportsOnlyCardsTheModeAndSlotAndRateName() throws Exception {
		PosPresentedCard cpu = present(PosPresentedCard.KIND_CONTACTLESS_CPU, 0, "11223344");
		cpu.rfType = 'b';
		// With rfType 'b' only the CPU detect finds this contactless card.
		assertEquals(0, card.openM1AndDetect());
		assertEquals(0, card.openIDCardAndDetect());
		assertEquals(2, card.openCPUAndDetect());
		present(PosPresentedCard.KIND_ID_CARD, 0, "0102030405060708");
		// With the ID card presented too, the CPU detect reports 0 and the ID card detect 2.
		assertEquals(0, card.openCPUAndDetect());
		assertEquals(2, card.openIDCardAndDetect());

		PosPresentedCard psam2 = present(PosPresentedCard.KIND_PSAM, 2, "3B6802");
		// With baudRate 19 the slot 2 PSAM is found only by the By38400 forms.
		psam2.baudRate = 19;
		psam2.apdus.put("0084000004", "A1A2A3A49000");
		assertEquals(0, card.openPsam2AndDetect());
		assertEquals(1, card.openPsam2AndDetectBy38400());
		present(PosPresentedCard.KIND_CONTACT_CPU, 0, "3B6501");
		assertEquals(1, card.openCPUAndDetect());
		assertEquals(0, card.openPsam2AndDetectNotCloseOtherCard());
		assertEquals(1, card.openPsam2AndDetectBy38400NotCloseOtherCard());
		// The last NotCloseOtherCard detect leaves APDUs going to the slot 2 PSAM.
		assertEquals("A1A2A3A49000", apdu("0084000004"));
	}

	@Test
	public void abandonedIdCardDetectRestoresTheRfGainForTheNextDetect() throws Exception {
		Detect id = new Detect();
		card.openIDCardAndDetect(5000, id);
		present(PosPresentedCard.KIND_CONTACTLESS_CPU, 0, "11223344");
		Detect cpu = new Detect();
		card.openCPUAndDetect(3000, cpu);
		assertEquals(2, cpu.await().type);
		// After cpu.await() and its pause, the abandoned ID card listener has still not been
		// called.
		assertEquals(0, id.calls.get());

		card.setRFRegister(0, 0);
		// After setRFRegister(0, 0) the first detect misses the presented card and the next one
		// finds it.
		assertEquals(0, card.openPiccAndDetectNotCloseOtherCard());
		assertEquals(2, card.openPiccAndDetectNotCloseOtherCard());
	}

	@Test
	public void switchesAmongOpenedCardsAndResets() {
		// The same command gets a different reply from each card, showing which card an APDU
		// reached.
		present(PosPresentedCard.KIND_CONTACT_CPU, 0, "3B01").apdus.put("0084000004", "C0C0C0C09000");
		present(PosPresentedCard.KIND_PSAM, 1, "3B02").apdus.put("0084000004", "505050509000");
		present(PosPresentedCard.KIND_CONTACTLESS_CPU, 0, "0A0B0C0D").apdus.put("0084000004", "AAAAAAAA9000");
		assertEquals(1, card.openCPUAndDetect());
		assertEquals("C0C0C0C09000", apdu("0084000004"));
		assertTrue(card.selectPsam());
		assertEquals("505050509000", apdu("0084000004"));
		assertTrue(card.selectPicc());
		assertEquals("AAAAAAAA9000", apdu("0084000004"));
		// No card sits in slot 2 and no magstripe card is presented, so these selects fail.
		assertFalse(card.selectPsam2());
		assertFalse(card.selectMag());
		assertTrue(card.selectPsamBy38400());
		assertTrue(card.selectCpu());
		assertEquals(0, card.resetCard());
		assertEquals("C0C0C0C09000", apdu("0084000004"));
	}

	@Test
	public void exchangesApdusAndEmvGetData() {
		PosPresentedCard c = present(PosPresentedCard.KIND_CONTACT_CPU, 0, "3B01");
		c.apdus.put("00A404000E315041592E5359532E4444463031", "6F0A840E9000");
		c.emvTlv.put(0x9F51, h("0156"));
		assertEquals(1, card.openCPUAndDetect());
		assertEquals("6F0A840E9000", apdu("00A404000E315041592E5359532E4444463031"));
		// A command missing from the apdus table gets status 6D00 with no data.
		assertEquals("6D00", apdu("00B2010C00"));
		assertArrayEquals(new byte[]{0x01, 0x56}, card.EmvGetData(0x9F51));
		assertNull(card.EmvGetData(0x9F13));

		final String[] got = new String[1];
		card.transmitApduToCard(h("80CA9F51"), new OnApduCmdListener() {
			@Override
			public void onSuccess(PosByteArray rsp, byte[] sw) {
				got[0] = x(rsp.buffer) + "/" + x(sw);
			}

			@Override
			public void onError() {
				got[0] = "error";
			}
		});
		// got is read right after the call, so the listener has run by then; the reply is tag
		// 9F51, length 02, value 0156.
		assertEquals("9F51020156/9000", got[0]);

		card.removeCard();
		// After removeCard the APDU and EMV data calls both give null.
		assertNull(apdu("80CA9F51"));
		assertNull(card.EmvGetData(0x9F51));
	}

	@Test
	public void cardInfoGivesAtrAndAtsWithUid() {
		present(PosPresentedCard.KIND_CONTACT_CPU, 0, "3B6500002063CBA0");
		PosPresentedCard picc = present(PosPresentedCard.KIND_CONTACTLESS_CPU, 0, "04A1B2C3");
		picc.ats = h("0575778002");
		assertEquals(1, card.openCPUAndDetect());
		PosCardInfo icc = new PosCardInfo();
		assertTrue(card.getCardInfo(1, icc) > 0);
		assertEquals("3B6500002063CBA0", x(icc.mAttribute));
		PosCardInfo rf = new PosCardInfo();
		assertTrue(card.getCardInfo(2, rf) > 0);
		assertEquals("04A1B2C3", x(rf.mSerialNum));
		// The contactless card's mAttribute joins its UID and picc.ats, each behind a short
		// header.
		assertEquals("410004" + "04A1B2C3" + "4305" + "0575778002", x(rf.mAttribute));
		List<PosCardInfo> list = new ArrayList<PosCardInfo>();
		// One entry per opened card: the contact and the contactless CPU.
		assertEquals(2, card.getCardInfoList(list));
		assertEquals(2, list.size());
	}

	@Test
	public void m1AuthReadWriteAndValueOperation() {
		PosPresentedCard m1 = present(PosPresentedCard.KIND_M1, 0, "A1B2C3D4");
		// The key fills the first six bytes of block 7; block 4 is authenticated with it, then
		// blocks 5 and 6 are used.
		System.arraycopy(h("112233445566"), 0, m1.m1Blocks[7], 0, 6);
		// Four 4-byte words; the second is the byte-wise complement of the first and third.
		m1.m1Blocks[6] = h("64000000" + "9BFFFFFF" + "64000000" + "06F906F9");
		assertEquals(2, card.openM1AndDetect());
		PosCardInfo info = new PosCardInfo();
		card.getCardInfo(2, info);
		assertEquals(0, card.M1CardKeyAuth(0x41, 4, h("112233445566"), info.mSerialNum));
		assertEquals(0, card.M1CardWriteBlock(5, h("00112233445566778899AABBCCDDEEFF")));
		PosByteArray out = new PosByteArray();
		assertEquals(0, card.M1CardReadBlock(5, out));
		assertEquals("00112233445566778899AABBCCDDEEFF", x(out.buffer));
		assertEquals(16, out.len);
		assertEquals(0, card.M1CardOperateBlock(0xC1, 5, 6, 6));
		assertEquals(0, card.M1CardReadBlock(6, out));
		// Block 6's first and third words go from 0x64 to 0x69 and their complement from 0x9B to
		// 0x96, a difference of 5; the last word is unchanged.
		assertEquals("69000000" + "96FFFFFF" + "69000000" + "06F906F9", x(out.buffer));
	}

	@Test
	public void wrongM1KeyFailsAuthenticationAndBlocksReading() {
		PosPresentedCard m1 = present(PosPresentedCard.KIND_M1, 0, "A1B2C3D4");
		assertEquals(2, card.openM1AndDetect());
		// A key the card does not hold fails, and the block then cannot be read.
		assertNotEquals(0, card.M1CardKeyAuth(0x41, 8, h("000000000000"), m1.uid));
		assertNotEquals(0, card.M1CardReadBlock(8, new PosByteArray()));
		// A UID other than the card's fails too.
		assertNotEquals(0, card.M1CardKeyAuth(0x41, 8, h("FFFFFFFFFFFF"), h("01020304")));
		assertEquals(0, card.M1CardKeyAuth(0x42, 8, h("FFFFFFFFFFFF"), m1.uid));
		// Authenticating block 8 does not open block 12.
		assertNotEquals(0, card.M1CardReadBlock(12, new PosByteArray()));
	}

	@Test
	public void sle4442VerifyReadWriteChangePscAndCounter() throws Exception {
		PosPresentedCard mem = present(PosPresentedCard.KIND_SLE4442, 0, "A2131091");
		mem.psc = h("123456");
		mem.memory[40] = 0x5A;
		Detect d = new Detect();
		card.openMemoryAndDetect(3000, d);
		assertEquals(8, d.await().type);
		assertEquals(0, card.resetCard());
		// Reading works before the PSC is verified; writing does not.
		assertEquals("5AFF", x(card.readMemory4442(40, 2, CardBinder.CARDAREAMM)));
		assertFalse(card.writeMemory4442(40, h("0102"), CardBinder.CARDAREAMM));
		assertTrue(card.VerifyMemory4442(h("123456")));
		assertTrue(card.writeMemory4442(40, h("0102"), CardBinder.CARDAREAMM));
		assertEquals("0102", x(card.readMemory4442(40, 2, CardBinder.CARDAREAMM)));
		assertTrue(card.updateMemory4442(h("654321")));
		// After the PSC change the counter still reads 3.
		assertEquals(3, card.pacMemory4442());
		assertEquals("07654321", x(card.readMemory4442(0, 4, CardBinder.CARDAREASM)));
		// Two 3-byte commands in one raw buffer; one reply byte is expected.
		PosByteArray raw = card.transmitApduToMemoryCard(h("100107" + "110106"));
		assertEquals("03", x(raw.buffer));
	}

	@Test
	public void wrongPscLowersTheErrorCounterUntilTheCardLocks() throws Exception {
		PosPresentedCard mem = present(PosPresentedCard.KIND_SLE4442, 0, "A2131091");
		mem.psc = h("123456");
		// protection[0] = 0xFE keeps byte 0 unwritable even after a correct verify, as the write
		// below checks.
		mem.protection[0] = (byte) 0xFE;
		Detect d = new Detect();
		card.openMemoryAndDetect(3000, d);
		d.await();
		// Each wrong PSC lowers the counter by one and a correct one sets it back to 3; at 0 even
		// the correct PSC is refused.
		assertFalse(card.VerifyMemory4442(h("000000")));
		assertEquals(2, card.pacMemory4442());
		assertTrue(card.VerifyMemory4442(h("123456")));
		assertEquals(3, card.pacMemory4442());
		assertFalse(card.writeMemory4442(0, h("00"), CardBinder.CARDAREAMM));
		for (int i = 0; i < 3; i++) {
			assertFalse(card.VerifyMemory4442(h("999999")));
		}
		assertEquals(0, card.pacMemory4442());
		assertFalse(card.VerifyMemory4442(h("123456")));
	}

	@Test
	public void iso15693WriteReadAndInventory() throws Exception {
		present(PosPresentedCard.KIND_ISO15693, 0, "E004010012345678");
		Detect d = new Detect();
		card.openVicc(3000, d);
		assertEquals(2, d.await().type);
		final List<String> got = new ArrayList<String>();
		OnViccTransmitListener l = new OnViccTransmitListener() {
			@Override
			public void onSuccess(PosByteArray rsp) {
				got.add(x(rsp.buffer));
			}

			@Override
			public void onError() {
				got.add("error");
			}
		};
		// 03 followed by four bytes; reading with 03 returns those bytes, so the leading byte
		// picks the block.
		card.DetectISO15963CardAndTransmit(Card15693Modes.Write_single_block, h("0301020304"), l);
		card.DetectISO15963CardAndTransmit(Card15693Modes.Read_Single_block, h("03"), l);
		card.DetectISO15963CardAndTransmit(Card15693Modes.Inventory, null, l);
		// Empty reply for the write, the four bytes for the read, 00 then the UID for the
		// inventory.
		assertEquals("[, 01020304, 00E004010012345678]", got.toString());
	}

	@Test
	public void idCardInfoAndCommands() {
		PosPresentedCard id = present(PosPresentedCard.KIND_ID_CARD, 0, "0102030405060708");
		id.idInfo = h("AABBCCDD");
		id.apdus.put("05000000", "500000");
		assertEquals(2, card.openIDCardAndDetect());
		PosByteArray info = new PosByteArray();
		assertEquals(0, card.getIdCardInfo(info));
		assertEquals("AABBCCDD", x(info.buffer));
		assertEquals("500000", x(card.transmitApduToIdCard(h("05000000")).buffer));
		// A command missing from the ID card's table gives null, not a 6D00 reply.
		assertNull(card.transmitApduToIdCard(h("0600")));
	}

	@Test
	public void cardServiceOpensDetectsAndTransmits() throws Exception {
		CardService service = CardService.getInstance();
		// CardService is shared, so it is closed first to drop earlier tests' state.
		service.closeAll();
		present(PosPresentedCard.KIND_PSAM, 1, "3B02").apdus.put("0084000004", "505050509000");
		service.openAll();
		// Unlike the binder's isCardInster, isCardInsert is true with only a PSAM presented.
		assertTrue(service.isCardInsert());
		assertEquals(1, service.detectPsam());
		assertTrue(service.selectPsam());
		final String[] got = new String[1];
		service.transmitApduToCard(h("0084000004"), new OnApduCmdListener() {
			@Override
			public void onSuccess(PosByteArray rsp, byte[] sw) {
				got[0] = x(rsp.buffer) + x(sw);
			}

			@Override
			public void onError() {
				got[0] = "error";
			}
		});
		assertEquals("505050509000", got[0]);

		service.closeAll();
		service.openM1();
		Detect timeout = new Detect();
		service.detectM1(200, timeout);
		assertEquals("Find card timeout", timeout.await().message);
		present(PosPresentedCard.KIND_M1, 0, "A1B2C3D4");
		assertEquals(2, service.detectM1());
		// The CPU detect does not report the M1 card.
		assertEquals(0, service.detectCPU());
		service.closeAll();
	}
}
