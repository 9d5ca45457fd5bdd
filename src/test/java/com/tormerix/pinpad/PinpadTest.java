/*
 * Drives the PIN pad binder through key loading in each scheme (fixed slots, New, ByArea, SM4, raw
 * LoadKey), PIN entry, data and track encryption, MACs, GM SM2/SM3, key ownership and its refusal
 * rules. Each expected value is computed independently by helpers at the end of the file: des3/des
 * through the JCE, sm4, xor, pinBlock, and the KCVs. PIN entry is simulated by
 * PosSecurityManager.typePin, pressKey and touch, and the outcome is read from the Listener
 * fields. setUp wipes the PED's key entries, re-inits the services with this test's Application
 * and formats the pad, so each test starts with no keys loaded.
 */
package com.tormerix.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pos.sdk.card.PosPresentedCard;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.services.PinpadBinder;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.BigIntegers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * PIN pad jobs through ServiceManager.getInstence().getPinpad() over the PED stand-in; every
 * expected value is computed here with the JDK (DES/3DES) or BouncyCastle (SM2/SM3/SM4).
 */
@RunWith(RobolectricTestRunner.class)
public class PinpadTest {

	/**
	 * Double-length keys written as 32 hex digits; des3 turns each into a 24-byte key by repeating
	 * its first half. S_* keys are used with SM4.
	 */
	static final String TLK = "00112233445566778899AABBCCDDEEFF";
	static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
	static final String TMK2 = "F0E1D2C3B4A5968778695A4B3C2D1E0F";
	static final String TPK = "1F2E3D4C5B6A79880011223344556677";
	static final String TDK = "89ABCDEF0123456776543210FEDCBA98";
	static final String TAK = "A0B1C2D3E4F5061728394A5B6C7D8E9F";
	static final String S_TMK = "0123456789ABCDEFFEDCBA9876543210";
	static final String S_TPK = "11223344556677889900AABBCCDDEEFF";
	static final String S_TDK = "FFEEDDCCBBAA99887766554433221100";
	static final String DATA = "00112233445566778899AABBCCDDEEFF";
	/**
	 * 13 digits; pinBlock takes the 12 digits before the final one, "401234567890".
	 */
	static final String PAN = "4012345678909";
	/**
	 * PIN lengths passed to every entry call; a list that includes 0 accepts an empty entry as no
	 * PIN.
	 */
	static final byte[] LENS = {4, 5, 6};

	private Application app;
	private PinpadBinder pinpad;
	private Listener listener;

	/** The app's OnPinInputListener: keeps what it was told. */
	static class Listener implements OnPinInputListener {
		/**
		 * The key values sent by onPinpadShow; the fixed-keypad test reads digits 1 to 9 at
		 * indexes 0 to 8 and 0 at index 10.
		 */
		byte[] shown;
		int inputs;
		/**
		 * The PIN result from onConfirm; assertPin clears it before each entry so a result left
		 * over from an earlier entry can't pass.
		 */
		byte[] confirmed;
		boolean noPin;
		boolean cancelled;
		/**
		 * null until onError is called, so a test can tell "no error" from error code 0.
		 */
		Integer error;

		public void onPinpadShow(byte[] keyValues) {
			shown = keyValues;
		}

		public void onInput(int keyValue, int unused) {
			inputs++;
		}

		public void onConfirm(byte[] pinData, boolean noPin) {
			confirmed = pinData;
			this.noPin = noPin;
		}

		public void onCancel() {
			cancelled = true;
		}

		public void onError(int errorCode) {
			error = errorCode;
		}

		String pin() {
			// The binder returns the encrypted PIN block as hex text in ASCII bytes, so new String
			// gives the hex to compare; the DUKPT and offline tests read confirmed through hex()
			// instead.
			return confirmed == null ? null : new String(confirmed);
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the PED outlives a test: start from no key entries (the SN key one would block the New scheme)
		PosSecurityManager ped = PosSecurityManager.getDefault();
		// Key entries in the PED outlive a test, so all of them are deleted; a leftover SN key
		// would block the New scheme.
		for (String name : ped.PedListKeyEntry("")) {
			ped.PedDeleteKeyEntry(name);
		}
		// binders built with this test's application (the tamper receiver, the key-click broadcast)
		ServiceManager.getInstence().forceinit(app, new OnInitListener() {
			public void onSucc() {
			}
		});
		pinpad = ServiceManager.getInstence().getPinpad();
		// Starts every test from a formatted pad; formatRandomAndTamperWipeKeys shows that
		// formatting removes loaded keys.
		assertTrue(pinpad.format());
		listener = new Listener();
		pinpad.setOnPinInputListener(listener);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void fixedKeypadTouchesTheAppsKeysAndBeeps() throws Exception {
		pinpad.setPinpadMode(PinpadBinder.MODE_FIXED);
		assertTrue(pinpad.loadMainKey(TMK));
		// The PIN key is loaded wrapped under TMK, with its KCV for the pad to check.
		assertTrue(pinpad.loadPinKey(des3(TMK, TPK, true), kcv(TPK)));
		pinpad.inputOnlinePin(PAN, LENS);
		assertEquals("123456789", new String(listener.shown, 0, 9));
		assertEquals('0', listener.shown[10]);
		// the app draws its key i at x = 100*i .. 100*i+99, y = 0..99
		byte[] layout = new byte[104];
		for (int i = 0; i < 13; i++) {
			// Key i spans x from 100*i to 100*i+100 and y from 0 to 100; e.g. key 4 is the
			// rectangle 400,0 to 500,100.
			int[] rect = {i * 100, 0, i * 100 + 100, 100};
			for (int j = 0; j < 4; j++) {
				layout[i * 8 + 2 * j] = (byte) (rect[j] >> 8);
				layout[i * 8 + 2 * j + 1] = (byte) rect[j];
			}
		}
		pinpad.setPinpadLayout(layout);
		// Touches the middle of each slot, e.g. slot 8 at (850, 50); slot 10 holds '0' in the
		// shown values, and slot 12 confirms.
		for (int slot : new int[]{0, 8, 10, 4, 12}) { // 1 9 0 5 ENTER
			assertEquals(0, PosSecurityManager.touch(slot * 100 + 50, 50));
		}
		// Only the four digits count as inputs; ENTER does not.
		assertEquals(4, listener.inputs);
		assertEquals(des3(TPK, pinBlock("1905"), true), listener.pin());
		// Each key touch should also send the key-click broadcast, recorded by the Robolectric
		// application shadow.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "android.intent.action.CLICK".equals(i.getAction())));
	}

	@Test
	public void formatRandomAndTamperWipeKeys() throws Exception {
		assertTrue(pinpad.loadTDKeyWithoutEncrypt(bytes(TDK)));
		// Data type 2 uses the TD key: ECB 3DES of the 16-byte DATA.
		assertEquals(des3(TDK, DATA, true), pinpad.encryptData(2, DATA));
		assertTrue(pinpad.format());
		// After format the TD key is gone, so encryption returns null instead of ciphertext.
		assertNull(pinpad.encryptData(2, DATA));

		String r1 = pinpad.getRandom(8);
		// 8 random bytes come back as 16 hex digits; two calls in a row are expected to differ.
		assertEquals(16, r1.length());
		assertNotEquals(r1, pinpad.getRandom(8));

		assertTrue(pinpad.loadMainKeyByArea(2, 1, TMK));
		// Area 2, index 1 is found by KeyTools under 1001 and 2; the same lookup after the tamper
		// broadcast must return null.
		assertNotNull(KeyTools.GetKeyString(1001, 2));
		app.sendBroadcast(new Intent(PinpadBinder.ACTION_HW_SENSOR_TRIGGERED).putExtra(PinpadBinder.EXTRA_STATE, 1));
		// The broadcast is delivered only when the main looper runs, so the wipe is not visible
		// before this call.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(KeyTools.GetKeyString(1001, 2));
	}

	@Test
	public void keysLoadInEachScheme() throws Exception {
		// fixed slots, with a packed message of a PIN and a MAC key (type, id, key, id, 04+KCV+pad)
		assertTrue(pinpad.loadMainKey(TMK));
		assertTrue(pinpad.loadTDKey(des3(TMK, TDK, true), kcv(TDK)));
		assertEquals(des3(TDK, DATA, true), pinpad.encryptData(2, DATA));
		// Each 13-byte record is key type, id, the 16-byte encrypted key, the key's id again, then
		// 04, a 4-byte KCV and three zero bytes.
		assertTrue(pinpad.loadWorkKey("9801" + des3(TMK, TPK, true) + "0104" + kcv(TPK) + "000000"
				+ "9902" + des3(TMK, TAK, true) + "0204" + kcv(TAK) + "000000"));
		assertEquals(des3(TPK, DATA, true), pinpad.encryptData(1, DATA));
		assertEquals(des3(TAK, DATA, true), pinpad.encryptData(3, DATA));
		// Same message with the two KCVs swapped: every key fails its check, so the whole load is
		// refused.
		assertFalse(pinpad.loadWorkKey("9801" + des3(TMK, TPK, true) + "0104" + kcv(TAK) + "000000"
				+ "9902" + des3(TMK, TAK, true) + "0204" + kcv(TPK) + "000000"));
		// New: TLK -> TMK 2 -> TD key
		assertTrue(pinpad.loadProtectKeyNew(TLK));
		assertTrue(pinpad.loadMainKeyWithKcvNew(2, des3(TLK, TMK2, true), kcv(TMK2)));
		assertTrue(pinpad.loadTDKeyNew(2, des3(TMK2, TDK, true), kcv(TDK)));
		// encryptDataNew takes the TMK index (2), then the data type (2 for TD).
		assertEquals(des3(TDK, DATA, true), pinpad.encryptDataNew(2, 2, DATA));
		// ByArea: area TLK -> TMK under it; a plain TMK updated by a key under the old one
		assertTrue(pinpad.loadProtectKeyByArea(5, TLK));
		assertTrue(pinpad.loadMainKeyWithKcvByArea(5, 7, des3(TLK, TMK, true), kcv(TMK)));
		assertTrue(pinpad.loadTDKeyByArea(5, 7, des3(TMK, TDK, true), kcv(TDK)));
		assertEquals(des3(TDK, DATA, true), pinpad.encryptDataByArea(5, 7, 2, DATA));
		assertTrue(pinpad.loadMainKeyByArea(5, 8, TMK));
		// The new TMK arrives encrypted under the current one, and the TD key loaded next is
		// wrapped under TMK2.
		assertTrue(pinpad.UpdateMainKeyByArea(5, 8, des3(TMK, TMK2, true)));
		assertTrue(pinpad.loadTDKeyByArea(5, 8, des3(TMK2, TDK, true), kcv(TDK)));
		assertTrue(pinpad.loadMainKeySM4ByArea(5, 9, S_TMK));
		assertTrue(pinpad.UpdateMainKeySM4ByArea(5, 9, sm4(S_TMK, S_TPK, true)));
		assertTrue(pinpad.loadTDKeySM4ByArea(5, 9, sm4(S_TPK, S_TDK, true), kcvSm4(S_TDK)));
		// SM4 and raw writes
		assertTrue(pinpad.loadMainKeySM4New(3, S_TMK));
		assertTrue(pinpad.loadTDKeySM4New(3, sm4(S_TMK, S_TDK, true), kcvSm4(S_TDK)));
		assertEquals(sm4(S_TDK, DATA, true), pinpad.encryptDataNew(3, 2, DATA));
		// Writes TAK unwrapped to key index 20 so encryptDataByindex can reach it directly.
		assertTrue(pinpad.LoadKey(0, 0, 5, 20, 16, bytes(TAK), 0, null));
		assertEquals(des3(TAK, DATA, true), pinpad.encryptDataByindex(20, DATA));
		assertTrue(pinpad.LoadKeySM4(0, 0, 5, 21, 16, bytes(S_TPK), 0, null));
		assertEquals(sm4(S_TPK, DATA, true), pinpad.encryptDataSM4(21, DATA));
	}

	@Test
	public void onlinePinFormsConfirmThePinBlockUnderTheirKey() throws Exception {
		assertTrue(pinpad.loadMainKey(TMK));
		assertTrue(pinpad.loadPinKey(des3(TMK, TPK, true), kcv(TPK)));
		// The same TPK and PIN serve every 3DES form below, so all of them must give this block.
		String expected = des3(TPK, pinBlock("1234"), true);
		pinpad.inputOnlinePin(PAN, LENS);
		assertPin(expected);
		// Same entry with a timeout argument of 30; the result must be unchanged.
		pinpad.inputOnlinePin(PAN, LENS, 30);
		assertPin(expected);

		assertTrue(pinpad.loadMainKeyNew(2, TMK));
		assertTrue(pinpad.loadPinKeyNew(2, des3(TMK, TPK, true), kcv(TPK)));
		pinpad.inputOnlinePinNew(2, PAN, LENS);
		assertPin(expected);

		assertTrue(pinpad.loadMainKeyByArea(4, 3, TMK));
		assertTrue(pinpad.loadPinKeyByArea(4, 3, des3(TMK, TPK, true), kcv(TPK)));
		pinpad.inputOnlinePinByArea(4, 3, PAN, LENS);
		assertPin(expected);

		assertTrue(pinpad.loadMainKeySM4ByArea(4, 4, S_TMK));
		assertTrue(pinpad.loadPinKeySM4ByArea(4, 4, sm4(S_TMK, S_TPK, true), kcvSm4(S_TPK)));
		pinpad.inputOnlinePinSM4ByArea(4, 4, PAN, LENS);
		// SM4: the PIN field padded with F and the PAN field with zero bytes, to 16 bytes each
		assertPin(sm4(S_TPK, xor("041234" + "FFFFFFFFFFFFFFFFFFFFFFFFFF", "00000000000000000000401234567890"), true));
	}

	@Test
	public void dukptPinBlockFollowsAnsiX924() {
		// ANSI X9.24-1 test key: initial key and KSN of the standard's example, PIN 1234
		assertTrue(pinpad.loadDukptTIK(0, 1, "6AC292FAA1315B4D858AB3A3D7D5933A", "FFFF9876543210E00000", null));
		// A DUKPT entry on slot 1, with 30 as the timeout.
		pinpad.inputOnlinePinDukpt(1, 0, 30, PAN, LENS);
		assertEquals(0, PosSecurityManager.typePin("1234"));
		// The expected bytes are the encrypted PIN block followed by the KSN, whose counter has
		// moved from E00000 to E00001 after one use.
		assertEquals("081B9C1845EB993A7AFFFF9876543210E00001", hex(listener.confirmed));
	}

	@Test
	public void offlinePinVerifiedByTheCardIsReported() {
		// Withdraws any card left in the field so that only the card presented below is opened.
		PosPresentedCard.withdrawAll();
		PosPresentedCard card = new PosPresentedCard(PosPresentedCard.KIND_CONTACT_CPU);
		// The card answers the command carrying PIN 1234 with 9000 and the one carrying 1111 with
		// 63C2.
		card.apdus.put("0020008008241234FFFFFFFFFF", "9000");
		card.apdus.put("0020008008241111FFFFFFFFFF", "63C2");
		card.present();
		// The card has to be opened before offline PIN entry, because the pad sends the PIN
		// command to it.
		assertEquals(1, ServiceManager.getInstence().getCard().openCPUAndDetect());

		pinpad.inputOfflinePin(LENS, 30);
		assertEquals(0, PosSecurityManager.typePin("1111"));
		// A card status other than 9000 comes back through onError, as that status word.
		assertEquals(Integer.valueOf(0x63C2), listener.error);
		pinpad.inputOfflinePin(LENS, 30);
		assertEquals(0, PosSecurityManager.typePin("1234"));
		// On success the card's status word 9000 comes back as the confirmed data.
		assertEquals("9000", hex(listener.confirmed));
		PosPresentedCard.withdrawAll();
	}

	@Test
	public void dataEncryptsAndDecryptsByEachKey() throws Exception {
		// No key is loaded yet, so the call returns null instead of throwing.
		assertNull(pinpad.encryptDataNew(1, 1, DATA));
		assertTrue(pinpad.loadMainKey(TMK));
		assertTrue(pinpad.loadMacKey(des3(TMK, TAK, true), kcv(TAK)));
		String enc = des3(TAK, DATA, true);
		assertEquals(DATA, pinpad.decryptData(3, enc));
		// Index 11 reaches the same MAC key that decryptData type 3 uses, as the comment in
		// macTrackAndUniqueCode states.
		assertEquals(DATA, pinpad.decryptDataByindex(11, enc));
		assertTrue(pinpad.loadMainKeyNew(1, TMK));
		assertTrue(pinpad.loadMacKeyNew(1, des3(TMK, TAK, true), kcv(TAK)));
		assertEquals(DATA, pinpad.decryptDataNew(1, 3, enc));
		assertTrue(pinpad.loadSM4KeyWithoutEncrypt(30, bytes(S_TDK)));
		assertEquals(DATA, pinpad.decryptDataSM4(30, sm4(S_TDK, DATA, true)));
		assertTrue(pinpad.loadMainKeySM4ByArea(6, 2, S_TMK));
		assertTrue(pinpad.loadTDKeySM4ByArea(6, 2, sm4(S_TMK, S_TDK, true), kcvSm4(S_TDK)));
		assertEquals(sm4(S_TDK, DATA, true), pinpad.encryptDataSM4ByArea(6, 2, 2, DATA));
		assertEquals(DATA, pinpad.decryptDataSM4ByArea(6, 2, 2, sm4(S_TDK, DATA, true)));
		// No SN key yet gives null; after loadSnKey the data is SM4-encrypted under it.
		assertNull(pinpad.encryptDataBySnKey(DATA));
		assertTrue(pinpad.loadSnKey(S_TPK));
		assertEquals(sm4(S_TPK, DATA, true), pinpad.encryptDataBySnKey(DATA));
	}

	@Test
	public void macTrackAndUniqueCode() throws Exception {
		String data = "0123456789ABCDEF0011223344";
		// data split into 8-byte blocks; the last has 5 bytes and is padded with zero bytes to 8.
		String b1 = "0123456789ABCDEF", b2 = "0011223344000000";
		// Both calls return null: TMK 1 has no MAC key at this point.
		assertNull(pinpad.calcMACNew(1, data, 0));
		assertNull(pinpad.calcMACNew(1, data, 3));
		assertTrue(pinpad.loadMacKeyNotDecrpt(TAK));
		// Mode 1, with TAK loaded plain: 3DES CBC over the two blocks.
		assertEquals(des3(TAK, xor(des3(TAK, b1, true), b2), true), pinpad.calcMAC(data, 1));
		assertTrue(pinpad.loadMainKey(TMK));
		assertTrue(pinpad.loadMacKey(des3(TMK, TAK, true), kcv(TAK)));
		// Mode 0: the blocks are XORed together, then one 3DES encryption.
		assertEquals(des3(TAK, xor(b1, b2), true), pinpad.calcMAC(data, 0));
		String k1 = TAK.substring(0, 16), k2 = TAK.substring(16);
		// Mode 2: single-DES CBC under the left key half, then the last block is decrypted under
		// the right half and encrypted under the left again.
		String chain = des(k1, xor(des(k1, b1, true), b2), true);
		assertEquals(des(k1, des(k2, chain, false), true), pinpad.calcMAC(data, 2));
		// mode 3: the hex text of the blocks' XOR, its halves encrypted in turn
		String text = hex(xor(b1, b2).getBytes());
		String mac3 = des3(TAK, xor(des3(TAK, text.substring(0, 16), true), text.substring(16)), true);
		// The binder returns the first 8 hex digits of the 3DES result as ASCII, written as hex,
		// so 16 hex digits in all.
		assertEquals(hex(mac3.substring(0, 8).getBytes()), pinpad.calcMAC(data, 3));

		assertTrue(pinpad.loadTDKey(des3(TMK, TDK, true), null));
		String track = "6222021234567890123=25121011234";
		// Track text with '=' replaced by 'D', after a length prefix; the track has 31 characters,
		// so "31" plus the track is 33 digits.
		String plain = "31" + track.replace('=', 'D');
		// Pads with zeros to a whole 8-byte block: 33 % 16 = 1 adds 15 zeros, making 48 digits,
		// i.e. three blocks.
		plain += "0000000000000000".substring(plain.length() % 16);
		assertEquals(des3(TDK, plain, true), pinpad.encryptMagTrack(track));
		// TMK 2: its track key sits at 11, where the fixed-slot MAC key keeps its data copy
		assertTrue(pinpad.loadMainKeyNew(2, TMK));
		assertTrue(pinpad.loadTDKeyNew(2, des3(TMK, TDK, true), null));
		assertEquals(des3(TDK, plain, true), pinpad.encryptMagTrackNew(2, track));

		String snk = S_TPK;
		assertTrue(pinpad.loadSnKey(snk));
		// 6 + 16 = 22 ASCII bytes, i.e. 44 hex digits; the first 32 make one block and the last 12
		// are padded with zeros to a second.
		String ascii = hex("SN0001".concat("6222021234567890").getBytes()); // 22 bytes: two SM4 blocks
		String x = xor(ascii.substring(0, 32), (ascii.substring(32) + "00000000000000000000").substring(0, 32));
		// The XOR is again turned into the ASCII of its hex text: 32 bytes, two SM4 blocks,
		// chained.
		String xt = hex(x.getBytes());
		String mac = sm4(snk, xor(sm4(snk, xt.substring(0, 32), true), xt.substring(32)), true);
		// The unique code is the first 8 hex digits (4 bytes) of the last chained block.
		assertEquals(mac.substring(0, 8), pinpad.getEncryptedUniqueCode("SN0001", "6222021234567890"));
	}

	@Test
	public void gmSm2AndSm3() throws Exception {
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
				hex(pinpad.GM_SM3_Digest("abc".getBytes()).buffer));
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		ECDomainParameters dom = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
		ECKeyPairGenerator gen = new ECKeyPairGenerator();
		gen.init(new ECKeyGenerationParameters(dom, new SecureRandom()));
		AsymmetricCipherKeyPair pair = gen.generateKeyPair();
		byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
		// The uncompressed point without its leading 0x04 byte: 64 bytes, X then Y, the form the
		// binder takes for a public key.
		byte[] q = Arrays.copyOfRange(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false), 1, 65);
		byte[] id = "1234567812345678".getBytes();
		byte[] msg = "pay 12.00".getBytes();

		// The binder hashes the ID, public key and message into e, and signs e instead of the
		// message.
		byte[] e = pinpad.GM_SM2_Digest(id, q, msg).buffer;
		byte[] sig = pinpad.GM_SM2_Sign(d, e).buffer;
		assertTrue(pinpad.GM_SM2_Verify(q, e, sig));
		SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
		verifier.init(false, new ParametersWithID(pair.getPublic(), id));
		verifier.update(msg, 0, msg.length);
		// The JDK-independent BouncyCastle verifier, fed the message and ID, accepts the binder's
		// signature, so both hash the same way and the signature is the plain 64-byte r||s form.
		assertTrue(verifier.verifySignature(sig));
		// Flips one bit in s (bytes 32 to 63), so verification must now fail.
		sig[40] ^= 1;
		assertFalse(pinpad.GM_SM2_Verify(q, e, sig));

		// C1C3C2 ordering is used both ways, so the ciphertexts of the binder and BouncyCastle are
		// interchangeable.
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(pair.getPublic(), new SecureRandom()));
		assertArrayEquals(msg, pinpad.GM_SM2_Decrypt(d, engine.processBlock(msg, 0, msg.length)).buffer);
		byte[] c = pinpad.GM_SM2_Encrypt(q, msg).buffer;
		engine.init(false, pair.getPrivate());
		assertArrayEquals(msg, engine.processBlock(c, 0, c.length));

		PosByteArray challenge = pinpad.GM_RAW(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08});
		// The raw command returns 8 bytes, then the status word 9000 at offsets 8 and 9.
		assertEquals("9000", hex(Arrays.copyOfRange(challenge.buffer, 8, 10)));
	}

	@Test
	public void keyOwnerNotTheAppIsRefused() throws Exception {
		assertTrue(pinpad.loadMainKeyByArea(3, 1, TMK));
		assertTrue(pinpad.loadPinKeyByArea(3, 1, des3(TMK, TPK, true), kcv(TPK)));
		// Checks the owner for key type 3 at area 3, index 1 before the app's own package is
		// removed from it and another package added.
		assertTrue(pinpad.OwnerPermission(3, 1, 3));
		assertTrue(pinpad.deleteKeyOwner(3, 1, 3, "com.tormerix"));
		assertTrue(pinpad.addKeyOwner(3, 1, 3, "com.other.app"));
		assertFalse(pinpad.OwnerPermission(3, 1, 3));
		// With another package as owner both PIN entry and data encryption throw instead of
		// returning a result.
		assertThrows(() -> pinpad.inputOnlinePinByArea(3, 1, PAN, LENS));
		assertThrows(() -> pinpad.encryptDataByArea(3, 1, 1, DATA));
		assertTrue(pinpad.deleteKeyOwner(3, 1, 3, "com.other.app"));
		assertTrue(pinpad.OwnerPermission(3, 1, 3));
		// Once the other owner is removed, the app can use the key again; data type 1 encrypts
		// under the PIN key.
		assertEquals(des3(TPK, DATA, true), pinpad.encryptDataByArea(3, 1, 1, DATA));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void wrongKcvIsRefused() throws Exception {
		assertTrue(pinpad.loadMainKeyNew(1, TMK));
		// Every scheme refuses a wrapped key whose KCV doesn't match, then (where shown) accepts
		// it with the right KCV.
		assertFalse(pinpad.loadPinKeyNew(1, des3(TMK, TPK, true), "01020304"));
		assertTrue(pinpad.loadProtectKey(TLK));
		assertFalse(pinpad.loadMainKeyWithKcv(des3(TLK, TMK2, true), "01020304"));
		assertTrue(pinpad.loadMainKeyWithKcv(des3(TLK, TMK2, true), kcv(TMK2)));
		assertTrue(pinpad.loadProtectKeySM4New(S_TMK));
		assertFalse(pinpad.loadMainKeyWithKcvSM4New(1, sm4(S_TMK, S_TPK, true), "01020304"));
		assertTrue(pinpad.loadMainKeyWithKcvSM4New(1, sm4(S_TMK, S_TPK, true), kcvSm4(S_TPK)));
		assertTrue(pinpad.loadMainKeyByArea(9, 1, TMK));
		assertFalse(pinpad.loadMacKeyByArea(9, 1, des3(TMK, TAK, true), "01020304"));
	}

	@Test
	public void protectKeyDecryptsNothingForTheCaller() throws Exception {
		assertTrue(pinpad.loadProtectKey(TLK));
		String wrapped = des3(TLK, TMK2, true);
		// The protect key only unwraps keys inside the pad; each try to use it to decrypt data for
		// the caller must throw.
		assertThrows(() -> pinpad.decryptData(4, wrapped));
		assertThrows(() -> pinpad.decryptDataByindex(9, wrapped));
		assertThrows(() -> pinpad.decryptDataSM4(9, wrapped));
	}

	@Test
	public void logsHoldNoCardNumberTrackOrClearData() throws Exception {
		String track = "6222021234567890123=25121011234";
		// Puts the PAN into the current transaction too, so any code that logs it from there would
		// also fail this test.
		GlobalTransData.getInstance().mCurrTran.setCardNumber(PAN);
		assertTrue(pinpad.loadMainKeyByArea(4, 3, TMK));
		assertTrue(pinpad.loadPinKeyByArea(4, 3, des3(TMK, TPK, true), null));
		assertTrue(pinpad.loadTDKeyByArea(4, 3, des3(TMK, TDK, true), null));
		assertTrue(pinpad.loadMainKeySM4ByArea(4, 4, S_TMK));
		assertTrue(pinpad.loadTDKeySM4ByArea(4, 4, sm4(S_TMK, S_TDK, true), null));
		assertTrue(pinpad.loadMainKeyNew(1, TMK));
		assertTrue(pinpad.loadTDKeyNew(1, des3(TMK, TDK, true), null));
		pinpad.inputOnlinePin(PAN, LENS);
		pinpad.inputOnlinePin(PAN, LENS, 30);
		pinpad.inputOnlinePinByArea(4, 3, PAN, LENS);
		pinpad.ClosePinpad();
		pinpad.encryptMagTrackNew(1, track);
		pinpad.encryptMagTrackByArea(4, 3, track);
		pinpad.encryptMagTrackSM4ByArea(4, 4, track);
		assertEquals(DATA, pinpad.decryptDataNew(1, 2, des3(TDK, DATA, true)));
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Spaces are stripped first, so a number printed in groups is still found.
			String msg = item.msg.replace(" ", "");
			// "12345678909" is the PAN without its leading "40", "6222021234567890" the track's
			// PAN, and DATA the clear text.
			assertFalse(msg, msg.contains("12345678909") || msg.contains("6222021234567890") || msg.contains(DATA));
		}
	}

	@Test
	public void areaOrIndexOutOfRangeIsRefused() {
		// The test expects area 61, index 1001, TMK index 11, area 0 for addKeyOwner, and 7 as
		// LoadKey's first argument each to throw.
		assertThrows(() -> pinpad.loadMainKeyByArea(61, 1, TMK));
		assertThrows(() -> pinpad.loadPinKeyByArea(1, 1001, TPK, null));
		assertThrows(() -> pinpad.loadMainKeyWithKcvNew(11, TMK, null));
		assertThrows(() -> pinpad.addKeyOwner(0, 1, 3, "com.other.app"));
		assertThrows(() -> pinpad.LoadKey(7, 0, 5, 1, 16, bytes(TDK), 0, null));
	}

	@Test
	public void cancelledOrEmptyPinEntryIsReported() throws Exception {
		assertTrue(pinpad.loadMainKey(TMK));
		assertTrue(pinpad.loadPinKey(des3(TMK, TPK, true), null));
		pinpad.inputOnlinePin(PAN, LENS);
		// KEY_CANCEL during entry ends it with onCancel.
		assertEquals(0, PosSecurityManager.pressKey(PosSecurityManager.KEY_CANCEL));
		assertTrue(listener.cancelled);

		listener.cancelled = false;
		pinpad.inputOnlinePin(PAN, LENS);
		// Closing the pad during entry also reports onCancel.
		pinpad.ClosePinpad();
		assertTrue(listener.cancelled);

		// Lengths 0 and 4; with 0 allowed, an empty entry gives onConfirm with noPin set and no
		// PIN data.
		pinpad.inputOnlinePin(PAN, new byte[]{0, 4});
		assertEquals(0, PosSecurityManager.typePin(""));
		assertTrue(listener.noPin);
		assertNull(listener.confirmed);
	}

	// ------------------------------------------------------------------ helpers

	private void assertPin(String expectedHex) {
		// Cleared first so that only a PIN block from this entry can pass.
		listener.confirmed = null;
		assertEquals(0, PosSecurityManager.typePin("1234"));
		assertEquals(expectedHex, listener.pin());
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Any checked or runtime Exception passes; an Error, such as an assertion failure inside call,
	 * still propagates.
	 */
	private static void assertThrows(Call call) {
		try {
			call.run();
		} catch (Exception e) {
			return;
		}
		fail("no exception");
	}

	/** ISO 9564 format 0 of the PIN and PAN. */
	private static String pinBlock(String pin) {
		// e.g. PIN "1234": "04" + "1234" + F padding, cut to 16 digits, gives "041234FFFFFFFFFF".
		String field = "0" + pin.length() + pin + "FFFFFFFFFFFFFF";
		// The PAN field: four zeros, then the 12 digits before the check digit,
		// "0000401234567890".
		return xor(field.substring(0, 16), "0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
	}

	static String kcv(String key) throws Exception {
		// The key check value: the first 4 bytes of the zero block encrypted under the key.
		return des3(key, "0000000000000000", true).substring(0, 8);
	}

	static String kcvSm4(String key) {
		return sm4(key, "00000000000000000000000000000000", true).substring(0, 8);
	}

	static String des3(String key, String data, boolean encrypt) throws Exception {
		// A 16-byte key becomes 24 bytes as K1 K2 K1, the form DESede needs.
		return jce("DESede", key + key.substring(0, 16), data, encrypt);
	}

	static String des(String key, String data, boolean encrypt) throws Exception {
		return jce("DES", key, data, encrypt);
	}

	private static String jce(String algo, String key, String data, boolean encrypt) throws Exception {
		// ECB with no padding: data must be a whole number of 8-byte blocks, or doFinal throws.
		Cipher c = Cipher.getInstance(algo + "/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(key), algo));
		return hex(c.doFinal(bytes(data)));
	}

	static String sm4(String key, String data, boolean encrypt) {
		SM4Engine engine = new SM4Engine();
		engine.init(encrypt, new KeyParameter(bytes(key)));
		byte[] in = bytes(data);
		byte[] out = new byte[in.length];
		// Encrypts each 16-byte block on its own (ECB); any chaining is done by the caller with
		// xor().
		for (int i = 0; i < in.length; i += 16) {
			engine.processBlock(in, i, out, i);
		}
		return hex(out);
	}

	static String xor(String a, String b) {
		byte[] x = bytes(a);
		byte[] y = bytes(b);
		// Runs over a's length; b must be at least as long, or this throws.
		for (int i = 0; i < x.length; i++) {
			x[i] ^= y[i];
		}
		return hex(x);
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Expects an even number of hex digits; a trailing odd digit is dropped.
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte v : b) {
			sb.append(String.format("%02X", v));
		}
		return sb.toString();
	}
}
