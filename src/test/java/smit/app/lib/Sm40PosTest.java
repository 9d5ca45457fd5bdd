/*
 * Sends message types through Sm40Pos and checks their JSON answers, with cards set up by
 * PosPresentedCard before each exchange. The listener puts each exec answer on a queue that
 * reply() polls while idling the main looper, whereas execSync returns its answer directly.
 * Cryptographic answers are recomputed in the test with the JCE and the keys it loaded. setUp
 * withdraws every card and builds a new Sm40Pos, so each test starts with an empty reader.
 */
package smit.app.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Looper;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosPresentedCard;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.CUPParam;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Sm40Pos message groups, run as an app runs them: exec answered through onResponse, execSync
 * through its return value, over the SDK's services and the device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class Sm40PosTest {
    /**
     * Each reply as its message type and JSON text, added from whatever thread the answer comes
     * on.
     */
    private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();
    private boolean connected;
    private Sm40Pos pos;

    @Before
    public void setUp() {
        PosPresentedCard.withdrawAll();
        // A fresh Sm40Pos per test, with the listener set before any call.
        pos = new Sm40Pos(RuntimeEnvironment.getApplication());
        pos.setOnSmitListener(new Smit.OnSmitListener() {
            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                connected = true;
            }

            @Override
            public void onResponse(int msgType, String json) {
                replies.add(new Object[]{msgType, json});
            }
        });
    }

    /** exec and the reply it gets, which may come later from a device thread or the main looper. */
    private JSONObject exec(int msgType, String msgData) throws Exception {
        pos.exec(msgType, msgData);
        return reply(msgType);
    }

    private JSONObject reply(int msgType) throws Exception {
        // Waits up to 20 seconds, alternating 20 ms of main looper time with 20 ms of queue
        // polling, since an answer may need either one to arrive.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Object[] r = replies.poll(20, TimeUnit.MILLISECONDS);
            if (r != null) {
                // The first reply must belong to the type just sent; a leftover from an earlier
                // call fails here.
                assertEquals(msgType, r[0]);
                return new JSONObject((String) r[1]);
            }
        }
        // fail throws, so the return is never reached.
        fail("no reply to " + msgType);
        return null;
    }

    private JSONObject execSync(int msgType, String msgData) throws Exception {
        return new JSONObject(pos.execSync(msgType, msgData));
    }

    @Test
    public void startAndDeviceData() throws Exception {
        pos.start();
        // start reports the device connected before returning.
        assertTrue(connected);

        JSONObject info = exec(8194, "");
        assertEquals("00", info.getString("status"));
        assertEquals(Build.MODEL, info.getString("pos_type"));
        assertEquals("2.0.19", info.getString("app_version"));
        assertEquals(PosAccessoryManager.getDefault().getVersion(3), info.getString("fw_version"));
        assertEquals("00", exec(16406, "").getString("status"));

        String sn = PosAccessoryManager.getDefault().getVersion(7);
        JSONObject device = exec(8787, "");
        assertEquals(sn, device.getString("device_sn"));
        // sn is the last 12 characters of device_sn.
        assertEquals(sn.substring(sn.length() - 12), device.getString("sn"));

        // The random hex has two digits per requested byte: 8 bytes give 16 digits, 4 give 8.
        assertTrue(exec(8192, "{\"num\":8}").getString("random").matches("[0-9A-F]{16}"));
        JSONObject key = exec(8748, "{\"num\":4}");
        assertEquals("00", key.getString("status"));
        assertTrue(key.getString("random").matches("[0-9A-F]{8}"));
    }

    private static PosPresentedCard present(int kind, int slot, String atr, String apdu, String response) {
        PosPresentedCard card = new PosPresentedCard(kind);
        card.slot = slot;
        // stringToBcd packs two hex digits per byte, so the 24-digit ATR becomes 12 bytes; the
        // card answers only the one APDU mapped here.
        card.atr = BCDHelper.stringToBcd(atr, atr.length());
        card.apdus.put(apdu, response);
        card.present();
        return card;
    }

    @Test
    public void contactAndPsamCards() throws Exception {
        present(PosPresentedCard.KIND_CONTACT_CPU, 0, "3B6800000073C84013009000", "0084000008", "A1A2A3A4A5A6A7A89000");
        assertEquals("00", exec(8738, "{\"card_type\":0}").getString("status"));
        assertEquals("00", exec(8739, "").getString("status"));
        // ATR and APDU answers come back as lower-case hex.
        assertEquals("3b6800000073c84013009000", exec(8740, "").getString("ATR"));
        assertEquals("a1a2a3a4a5a6a7a89000", exec(8742, "{\"data\":\"0084000008\"}").getString("data"));
        assertEquals("00", exec(8741, "").getString("status"));

        // The PSAM sits in slot 1 and is reached through its own message types while card_type 1
        // is selected.
        present(PosPresentedCard.KIND_PSAM, 1, "3B0211AA", "0084000004", "B1B2B3B49000");
        assertEquals("00", exec(8738, "{\"card_type\":1}").getString("status"));
        assertEquals("00", exec(8739, "").getString("status"));
        assertEquals("3b0211aa", exec(8744, "").getString("ATR"));
        assertEquals("b1b2b3b49000", exec(8746, "{\"data\":\"0084000004\"}").getString("data"));
        assertEquals("00", exec(8745, "").getString("status"));
    }

    @Test
    public void contactlessM1AndMagstripe() throws Exception {
        PosPresentedCard m1 = new PosPresentedCard(PosPresentedCard.KIND_M1);
        m1.uid = new byte[]{0x11, 0x22, 0x33, 0x44};
        m1.present();
        assertEquals("00", exec(8743, "{\"card_type\":7}").getString("status"));
        JSONObject found = exec(24832, "{\"timeout\":5}");
        assertEquals("00", found.getString("status"));
        // The M1 card found by the search reports type 1; a magstripe swipe below reports 2.
        assertEquals(1, found.getInt("type"));
        assertEquals("00", exec(8740, "").getString("status"));
        assertEquals("00", exec(24833, "{\"block\":5,\"key\":\"FFFFFFFFFFFF\"}").getString("status"));
        assertEquals("00", exec(24835, "{\"block\":5,\"data\":\"00112233445566778899AABBCCDDEEFF\"}").getString("status"));
        assertEquals("00112233445566778899AABBCCDDEEFF", exec(24834, "{\"block\":5}").getString("data"));
        // After a good key, a different key on the same block answers "01".
        assertEquals("01", exec(24833, "{\"block\":5,\"key\":\"A0A1A2A3A4A5\"}").getString("status"));

        m1.withdraw();
        PosPresentedCard mag = new PosPresentedCard(PosPresentedCard.KIND_MAGSTRIPE);
        mag.tracks[1] = "6222021234567890123=25121011234";
        mag.present();
        assertEquals(2, exec(24832, "{\"timeout\":5}").getInt("type"));
    }

    private static byte[] tdes(int mode, byte[] key16, byte[] data) throws Exception {
        // Makes a two-key triple DES key K1 K2 K1 by repeating the first 8 bytes, since DESede
        // needs 24.
        byte[] key = new byte[24];
        System.arraycopy(key16, 0, key, 0, 16);
        System.arraycopy(key16, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    private static String hex(byte[] b) {
        // Upper-case hex of the bytes.
        return BCDHelper.bcdToString(b, 0, b.length);
    }

    /** The session key from 8806: RSA-encrypted under a key pair made here. */
    private byte[] sessionKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The modulus goes over as hex; only the public key leaves the test.
        String modulus = ((RSAPublicKey) pair.getPublic()).getModulus().toString(16);
        String tsk = exec(8806, "{\"pub_key\":\"" + modulus + "\"}").getString("encrypt_tsk");
        // NoPadding returns the whole 128-byte block, and the session key is taken as its last 16
        // bytes.
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] plain = rsa.doFinal(BCDHelper.stringToBcd(tsk, tsk.length()));
        return Arrays.copyOfRange(plain, plain.length - 16, plain.length);
    }

    /** {"data": hex of 3DES(tsk, hex padded with 00 to whole blocks)} */
    private static String under(byte[] tsk, String hex) throws Exception {
        // Pads with zero bytes to whole 8-byte blocks: "654321" becomes "6543210000000000".
        while (hex.length() % 16 != 0) {
            hex += "00";
        }
        return "{\"data\":\"" + hex(tdes(Cipher.ENCRYPT_MODE, tsk, BCDHelper.stringToBcd(hex, hex.length()))) + "\"}";
    }

    @Test
    public void memoryCards() throws Exception {
        // The card's PSC is 123456, so verifying with 654321 is refused and with 123456 accepted.
        PosPresentedCard sle = new PosPresentedCard(PosPresentedCard.KIND_SLE4442);
        sle.psc = new byte[]{0x12, 0x34, 0x56};
        sle.present();
        byte[] tsk = sessionKey();

        assertEquals("01", exec(24583, "").getString("inserted"));
        assertEquals("01", exec(24581, under(tsk, "654321")).getString("status"));
        assertEquals("00", exec(24581, under(tsk, "123456")).getString("status"));
        // The plain memory calls: 2 bytes written at position 64 read back as "cafe".
        assertEquals("00", exec(24837, "{\"card_type\":32,\"position\":64,\"data\":\"CAFE\"}").getString("status"));
        assertEquals("cafe", exec(24836, "{\"card_type\":32,\"position\":64,\"length\":2}").getString("data"));

        // Write and read also travel under the session key, and the read answer is itself
        // encrypted, so it is decrypted before it is checked.
        assertEquals("00", exec(24580, under(tsk, "1234563042" + "02BEEF")).getString("status"));
        String read = exec(24579, under(tsk, "304103")).getString("data");
        byte[] plain = tdes(Cipher.DECRYPT_MODE, tsk, BCDHelper.stringToBcd(read, read.length()));
        assertEquals("FEBEEF0000000000", hex(plain));
    }

    private static byte[] bytes(String hex) {
        return BCDHelper.stringToBcd(hex, hex.length());
    }

    /**
     * The main key that every work key here is sent under.
     */
    private static final String TMK = "0123456789ABCDEFFEDCBA9876543210";

    /** 8760: the work key sent encrypted under the main key, with its check value. */
    private void loadWorkKey(int tmkIndex, String key, int keyType) throws Exception {
        String wkey = hex(tdes(Cipher.ENCRYPT_MODE, bytes(TMK), bytes(key)));
        // The check value is the first 4 bytes of 8 zero bytes encrypted under the work key in
        // clear.
        String kcv = hex(tdes(Cipher.ENCRYPT_MODE, bytes(key), new byte[8])).substring(0, 8);
        JSONObject r = exec(8760, "{\"tmk_index\":" + tmkIndex + ",\"wkey\":\"" + wkey + "\",\"wkey_checksum\":\"" + kcv
                + "\",\"key_type\":" + keyType + "}");
        assertEquals("00", r.getString("status"));
    }

    /** ANSI X9.19 MAC over data padded with zeros. */
    private static String x919(String key, String data) throws Exception {
        // The input rounds up to whole blocks: 10 bytes give (10 + 7) / 8 * 8 = 16, the last 6
        // being zero.
        byte[] in = Arrays.copyOf(bytes(data), (data.length() / 2 + 7) / 8 * 8);
        byte[] left = Arrays.copyOf(bytes(key), 8), right = Arrays.copyOfRange(bytes(key), 8, 16);
        // Single DES CBC runs under the left half over all blocks; the last block is then
        // decrypted under the right half and encrypted again under the left.
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"), new IvParameterSpec(new byte[8]));
        byte[] cbc = des.doFinal(in);
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(right, "DES"));
        byte[] last = ecb.doFinal(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length));
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
        return hex(ecb.doFinal(last));
    }

    @Test
    public void keysAndCryptography() throws Exception {
        String tdk = "101112131415161718191A1B1C1D1E1F", pik = "202122232425262728292A2B2C2D2E2F";
        String mak = "303132333435363738393A3B3C3D3E3F";
        // The data, PIN and MAC keys each load under main key 0 with the key_type that the checks
        // below rely on.
        assertEquals("00", exec(8807, "{\"index\":0,\"mainKey\":\"" + TMK + "\"}").getString("status"));
        loadWorkKey(0, tdk, 17);
        loadWorkKey(0, pik, 18);
        loadWorkKey(0, mak, 19);

        JSONObject data = exec(20499, "{\"keyIndex\":16,\"enOrDec\":1,\"cryptData\":\"0011223344556677\"}");
        // keyIndex 16 reaches the data key loaded above, since the answer equals that key's 3DES
        // of the input.
        assertEquals(hex(tdes(Cipher.ENCRYPT_MODE, bytes(tdk), bytes("0011223344556677"))), data.getString("encrypt_data"));

        // ISO 9564 format 0: PIN field 06123456FFFFFFFF XOR the 12 PAN digits before the check digit
        String enPin = exec(8790, "{\"pin\":\"123456\",\"PAN\":\"6222021234567890123\"}").getString("en_pin");
        // Traced: the 12 digits are 123456789012, so the PAN field is 0000123456789012, and
        // 06123456FFFFFFFF XOR that gives 06122662A9876FED.
        assertEquals("06122662A9876FED", hex(tdes(Cipher.DECRYPT_MODE, bytes(pik), bytes(enPin))));
        // a 12-digit PAN: its 11 digits before the check digit right-aligned with a leading zero
        enPin = exec(8790, "{\"pin\":\"246810\",\"PAN\":\"621700123456\"}").getString("en_pin");
        // Here 62170012345 becomes 062170012345, and 06246810FFFFFFFF XOR 0000062170012345 gives
        // 06246E318FFEDCBA.
        assertEquals("06246E318FFEDCBA", hex(tdes(Cipher.DECRYPT_MODE, bytes(pik), bytes(enPin))));

        // Checked against x919 over the same data under the loaded MAC key.
        assertEquals(x919(mak, "0102030405060708090A"), exec(8759, "{\"block_data\":\"0102030405060708090A\"}").getString("MAC"));
    }

    private static final String PAN = "6222021234567890123";
    /**
     * amount 0.29 travels in tag 9F02 as twelve digits in the smallest unit: 000000000029.
     */
    private static final String TRADE = "{\"trade_id\":\"20240101000001\",\"trade_type\":1,\"trade_time\":\"20240101120000\","
            + "\"timeout\":5,\"amount\":0.29}";

    /** A UnionPay debit chip card, expiry 2030-12-31, that needs no cardholder verification. */
    private static PosPresentedCard chipCard(int kind) {
        PosPresentedCard card = new PosPresentedCard(kind);
        // A single application, whose tags hold the chip data the transaction reads; 5F24 301231
        // is YYMMDD and comes back as expired_date 1230.
        card.emvAids = new String[]{"A000000333010101"};
        card.emvLabels = new String[]{"PBOC DEBIT"};
        String[][] tags = {{"5A", PAN + "F"}, {"57", PAN + "D30122010000012345F"}, {"5F24", "301231"}, {"5F34", "01"},
                {"82", "7C00"}, {"9F36", "0010"}, {"9F10", "07010103A0A802010A010000000000"}, {"8F", "E1"},
                {"8E", "00000000000000001F03"}};
        for (String[] t : tags) {
            card.emvTlv.put(Integer.parseInt(t[0], 16), bytes(t[1]));
        }
        card.present();
        return card;
    }

    /** The log shows the card number masked, never in full. */
    private static void assertPanNotLogged() {
        // Only the BankCard tag is checked, and none of its messages may hold the full PAN.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BankCard")) {
            assertFalse(item.msg, item.msg.contains(PAN));
        }
    }

    @Test
    public void magstripeTransactionAndEncryptedSn() throws Exception {
        String tdk = "101112131415161718191A1B1C1D1E1F";
        // the data key of key set 4, the set 8760 makes current
        exec(8807, "{\"index\":4,\"mainKey\":\"" + TMK + "\"}");
        loadWorkKey(4, tdk, 17);
        PosPresentedCard mag = new PosPresentedCard(PosPresentedCard.KIND_MAGSTRIPE);
        // An empty first track beside a readable second track.
        mag.tracks[0] = "";
        mag.tracks[1] = PAN + "=30121010000012345";
        mag.present();

        JSONObject r = exec(8803, TRADE);
        assertEquals("00", r.getString("status"));
        assertEquals(1, r.getInt("card_tag"));
        assertEquals(PAN, r.getString("PAN"));
        // The track holds 3012 as YYMM, which is turned into MMYY 1230.
        assertEquals("1230", r.getString("expired_date"));
        // trade id (24 digits), 8 random bytes, serial (40 digits), track 2 with D, under the data key
        String track2 = hex(tdes(Cipher.DECRYPT_MODE, bytes(tdk), bytes(r.getString("track2"))));
        assertTrue(track2, track2.matches("000000000020240101000001[0-9A-F]{16}0{28}150400000127" + PAN + "D30121010000012345F*"));

        String sn = PosAccessoryManager.getDefault().getVersion(7);
        // 20497 sets the key that encrypted_sn is made under, so a second key must give a
        // different encrypted_sn for the same serial.
        assertEquals("00", exec(20497, "{\"key\":\"00112233445566778899AABBCCDDEEFF\"}").getString("status"));
        JSONObject first = exec(20498, "");
        assertEquals("00", first.getString("status"));
        assertEquals("00004604" + sn, first.getString("terminal_sn"));
        exec(20497, "{\"key\":\"FFEEDDCCBBAA99887766554433221100\"}");
        assertNotEquals(first.getString("encrypted_sn"), exec(20498, "").getString("encrypted_sn"));
        assertPanNotLogged();

        // Changing only the digit after the expiry makes the same trade answer "58".
        mag.tracks[1] = PAN + "=30122010000012345";
        assertEquals("58", exec(8803, TRADE).getString("status"));
        // a swipe whose second track could not be read
        mag.tracks[1] = null;
        assertEquals("01", exec(8803, TRADE).getString("status"));
    }

    @Test
    public void contactTransactionGoesOnline() throws Exception {
        // the terminal's AIDs and CA keys deleted, then the UnionPay ones loaded again
        assertEquals("00", exec(8772, "{\"operate\":1,\"aid_data\":\"\"}").getString("status"));
        assertEquals("00", exec(8771, "{\"operate\":1,\"pubkey_data\":\"\"}").getString("status"));
        for (String aid : CUPParam.aid_data) {
            assertEquals("00", exec(8772, "{\"operate\":2,\"aid_data\":\"" + aid + "\"}").getString("status"));
        }
        for (String capk : CUPParam.ca_data) {
            assertEquals("00", exec(8771, "{\"operate\":2,\"pubkey_data\":\"" + capk + "\"}").getString("status"));
        }
        chipCard(PosPresentedCard.KIND_CONTACT_CPU);

        // A contact chip card reports card_tag 2, and its data is a list of tag and value pairs.
        JSONObject r = exec(8803, TRADE);
        assertEquals(2, r.getInt("card_tag"));
        assertEquals(PAN, r.getString("PAN"));
        assertEquals("1230", r.getString("expired_date"));
        assertEquals("01", r.getString("card_seq_No"));
        assertPanNotLogged();
        JSONArray data = r.getJSONArray("data");
        String amount = null;
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getString("tag").equals("9F02")) {
                amount = data.getJSONObject(i).getString("value");
            }
        }
        assertEquals("000000000029", amount);

        // The online result goes in as a JSON string inside the data field, so its quotes are
        // escaped twice; its answer still comes back through reply.
        pos.exec(8776, "{\"trade_status\":1,\"tc_flag\":0,\"data\":\"{\\\"authCode\\\":\\\"123456\\\","
                + "\\\"ICData\\\":\\\"\\\",\\\"responseCode\\\":\\\"00\\\"}\"}");
        JSONObject online = reply(8776);
        assertEquals("00", online.getString("status"));
        assertEquals(1, online.getInt("auth_result"));
    }

    @Test
    public void contactlessTransaction() throws Exception {
        PosPresentedCard card = chipCard(PosPresentedCard.KIND_CONTACTLESS_CPU);
        // Tag 9F6C is added for the contactless path, and the card then reports card_tag 4.
        card.emvTlv.put(0x9F6C, bytes("0000"));

        JSONObject r = exec(8803, TRADE);
        assertEquals("00", r.getString("status"));
        assertEquals(4, r.getInt("card_tag"));
        assertEquals(PAN, r.getString("PAN"));
        assertEquals("1230", r.getString("expired_date"));
        // field_data is lower-case TLV hex: tag 9f02, length 06, value 000000000029.
        assertTrue(r.getString("field_data").contains("9f02060000000000299f"));
        assertEquals("00", exec(8786, "").getString("status"));
    }

    @Test
    public void execSyncReturnsTheReplyAndUnknownTypesAnswer01() throws Exception {
        // execSync answers without the listener, with the same fields as exec.
        assertEquals(Build.MODEL, execSync(8747, "").getString("pos_type"));
        present(PosPresentedCard.KIND_CONTACT_CPU, 0, "3B0211AA", "0084000004", "B1B2B3B49000");
        assertEquals("00", execSync(8738, "{\"card_type\":0}").getString("status"));
        assertEquals("00", execSync(8739, "").getString("status"));
        assertEquals("b1b2b3b49000", execSync(8742, "{\"data\":\"0084000004\"}").getString("data"));

        PosPresentedCard m1 = new PosPresentedCard(PosPresentedCard.KIND_M1);
        m1.uid = new byte[]{0x11, 0x22, 0x33, 0x44};
        m1.present();
        assertEquals("00", execSync(8743, "{\"card_type\":7}").getString("status"));
        // With no timeout given, the search still finds the presented M1 card.
        assertEquals("00", execSync(24832, "").getString("status"));

        // An unknown type answers "01" both ways.
        assertEquals("01", execSync(4660, "{}").getString("status"));
        assertEquals("01", exec(4660, "{}").getString("status"));
    }

    @Test
    public void badParametersAnswer07() throws Exception {
        // Main key index 10 is refused with "07".
        assertEquals("07", exec(8807, "{\"index\":10,\"mainKey\":\"" + TMK + "\"}").getString("status"));
        JSONObject work = exec(8760, "{\"tmk_index\":0,\"wkey\":\"\",\"wkey_checksum\":\"\",\"key_type\":18}");
        assertEquals("07", work.getString("status"));
        // The refusal still echoes key_type back.
        assertEquals(18, work.getInt("key_type"));
        // Missing cryptData, empty MAC data and a zero amount all answer "07", and execSync gives
        // the same.
        assertEquals("07", exec(20499, "{\"keyIndex\":16,\"enOrDec\":1}").getString("status"));
        assertEquals("07", execSync(20499, "{\"keyIndex\":16,\"enOrDec\":1}").getString("status"));
        assertEquals("07", exec(8759, "{\"block_data\":\"\"}").getString("status"));
        assertEquals("07", exec(8803, TRADE.replace("0.29", "0")).getString("status"));
    }

    @Test
    public void noCardAnswers01() throws Exception {
        // setUp left no card present, so the APDU, M1 and memory reads answer "01".
        assertEquals("01", exec(8742, "{\"data\":\"0084000008\"}").getString("status"));
        exec(8738, "{\"card_type\":1}");
        assertEquals("01", exec(8739, "").getString("status"));
        assertEquals("01", exec(24834, "{\"block\":5}").getString("status"));
        assertEquals("01", exec(24836, "{\"card_type\":32,\"position\":0,\"length\":4}").getString("status"));
        // a transaction that finds no card in time answers "92"
        assertEquals("92", exec(8803, TRADE.replace("\"timeout\":5", "\"timeout\":1")).getString("status"));
    }
}
