/*
 * Wraps a POS terminal SDK's card, security and accessory managers behind int-returning methods
 * for IC, contactless and magnetic-stripe card access, and for PED key loading, DES/DUKPT/MAC
 * operations, KCV, random bytes and PIN verification. The constructor fetches the default instance
 * of each of the three managers, and the methods below call them. Card work follows the SDK order
 * of open (card type 1, 2 or 4 with a Bundle), then detectCard, then getCardInfo or
 * transmitApduToCard, then close. Output arrays are wrapped in PosByteArray, filled by the SDK,
 * and copied back into the caller's array only when the call reports success. Key-loading methods
 * build a PedKeyInfo (source type and index, destination type and index, algorithm, length, data)
 * and a PedKcvInfo; when no check data is given, they send check mode 0 with a new 5-byte array.
 */
package com.tormerix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class SpFunctions {
	/**
	 * Key type codes used as the source or destination type in PedKeyInfo. The TRK writers use the
	 * literal 6 as their destination type, which is the same number as PED_TEK.
	 */
	public static final int PED_TLK    = 1;
	public static final int PED_TMK    = 2;
	public static final int PED_TPK    = 3;
	public static final int PED_TAK    = 4;
	public static final int PED_TDK    = 5;
	public static final int PED_TEK    = 6;
	public static final int PED_TTK    = 9;

	/**
	 * Algorithm flags for PedKeyInfo. PED_DES and PED_TDES are both 0x00, so the `keyLen == 8 ?
	 * PED_DES : PED_TDES` choice in the writers always yields 0, and only keyLen differs between
	 * an 8-byte and a longer key.
	 */
	public static final int	PED_DES    = 0x00;
	public static final int	PED_TDES   = 0x00;
	public static final int	PED_AES   = 0x10;
	public static final int PED_SM4 = 0x20;	
  
	/**
	 * Cipher mode codes 0 to 3. PedDes and PedGetMac pass their int mode argument unchanged to the
	 * SDK.
	 */
	public static final int	PED_ECB_ENC = 0x00;
	public static final int	PED_ECB_DEC = 0x01;
	public static final int	PED_CBC_ENC = 0x02;
	public static final int	PED_CBC_DEC = 0x03;

	/**
	 * TDK slots that the four-argument PedWriteTPK, PedWriteTAK and PedWriteTRK fill with a copy
	 * of the same ciphertext they load, decrypted under TMK index 1.
	 */
	public static final int PIN_KEY_INDEX   = 10;
	public static final int MAC_KEY_INDEX   = 11;
	public static final int TRACK_KEY_INDEX = 12;

	/**
	 * TDK slots for PedWriteProtectKeyWithoutKcv and PedWriteTmpKeyWithoutKcv. TMPKEYINDEX equals
	 * TRACK_KEY_INDEX, so a temp-key write and the TDK copy made by the four-argument PedWriteTRK
	 * target the same slot, and whichever runs last replaces the other.
	 */
	public static final int PROTECTKEYINDEX = 9;
	public static final int TMPKEYINDEX = 12;

	/**
	 * The three SDK managers are set once in the constructor. Card and PED state lives in the SDK
	 * behind them, so all callers sharing one manager see the same opened card.
	 */
	private PosSecurityManager spSecManage;
	private PosCardManager spCardManage;
	private PosAccessoryManager spAccManage;
	public SpFunctions(){
		spSecManage = PosSecurityManager.getDefault();
		spCardManage = PosCardManager.getDefault();
		spAccManage = PosAccessoryManager.getDefault();
	}
    // 选择智能卡卡槽
	public int IccSelectSlot(int iSlot) {
		Bundle paramBundle = new Bundle();
		int ret;
		paramBundle.putInt("icccard-slot", iSlot);
		ret = spCardManage.open(1, paramBundle);
		return ret;
	}

    // ICC复位
	public int IccReset() {
		int ret;
		ret = spCardManage.resetCard();
		return ret;
	}

    // 检测POSCARD状态
	public int PosCardDetect() {
		int ret;
		ret = spCardManage.detectCard(null, 30*1000);
		return ret;
	}
	
    // 检测ICC卡状态
	public int IccDetect() {
		int ret;
		Bundle paramBundle = new Bundle();
		ret = spCardManage.detectCard(null, 0);
		return ret;
	}

    // 获取ICC卡ATR数据
	public int IccGetAtr(byte[] out_atr) {
		int ret;
		PosCardInfo cardinfo = new PosCardInfo(1, 0, 0, null, out_atr);
		ret = spCardManage.getCardInfo(1, cardinfo);
		if(ret > 0){
			System.arraycopy(cardinfo.mAttribute, 0, out_atr, 0, cardinfo.mAttribute.length);
		}
		return ret;
	}

    // 交易：通过命令与IC卡交互
	public int IccApduTransmit(byte[] inApdu, int inLen, byte[] out_apdu, byte[] out_len) {
		int ret = -1;
		PosByteArray apduOutBuf = new PosByteArray(out_apdu, out_apdu.length);
		PosByteArray apduOutLenBuf = new PosByteArray(out_len, out_len.length);
		ret = spCardManage.transmitApduToCard(inApdu, inLen, apduOutBuf, apduOutLenBuf);
		if(ret == 0){
			System.arraycopy(apduOutBuf.buffer, 0, out_apdu, 0, apduOutBuf.buffer.length);
			System.arraycopy(apduOutLenBuf.buffer, 0, out_len, 0, apduOutLenBuf.buffer.length);
		}
		return ret;
	}

    // 强制将卡弹出
	public int IccEject() {
		int mode = 82;
		Bundle paramBundle = new Bundle();
		paramBundle.putInt("picccard-mode", mode);

		return spCardManage.removeCard(paramBundle);
	}

	/**
	 * Opens card type 2 with no parameters. PiccDetect then passes its mode under the same
	 * "picccard-mode" key that IccEject uses.
	 */
	public int PiccOpen() {
		int ret;
		ret = spCardManage.open(2, null);
		return ret;
	}

	public int PiccDetect(int mode) {
		int ret;
		Bundle paramBundle = new Bundle();
		paramBundle.putInt("picccard-mode", mode);
		ret = spCardManage.detectCard(paramBundle, 0);
		return ret;
	}

	// 使用非接卡接口
	public int PiccClose() {
		return spCardManage.close();
	}

	// 使用磁条卡接口
	public int MagCardInit() {
		int ret;
		Bundle paramBundle = new Bundle();
		paramBundle.putInt("magcard-fetch-data-type", 1);
		ret = spCardManage.open(4, paramBundle);
		return ret;
	}

	/**
	 * The same call as IccDetect and PedEncryMagDetect. The three differ only in name.
	 */
	public int MagCardCheck() {
		int ret;

		ret = spCardManage.detectCard(null, 0);
		return ret;
	}

	public int MagCardGetAllStripInfo(byte[] out_buf) {
		return -1;
	}

	/**
	 * Asks for track swipeTrack with data type 1. The track bytes come back in mSerialNum and are
	 * copied on ret > 0, so out_buf must be at least mSerialNum.length.
	 */
	public int MagCardGetSingleStripInfo(int swipeTrack, byte[] out_buf) {
		PosCardInfo cardinfo = new PosCardInfo(4, 1, swipeTrack, out_buf, null);
		int ret;
		ret = spCardManage.getCardInfo(4, cardinfo);
		if(ret > 0){
			System.arraycopy(cardinfo.mSerialNum, 0, out_buf, 0, cardinfo.mSerialNum.length);
		}
		return ret;

	}

	public int MagCardCancel() {
		return spCardManage.close();
	}

    // 加解密
	public int PedDes(int algoflag, int keyidx, byte[] input, byte[] output, int mode) {
		int ret;

		PosByteArray posByteArray = new PosByteArray(output, output.length);
		ret = spSecManage.PedCalDes(algoflag, mode, input, posByteArray);

		// 失败时最多重试 3 次，每次间隔 100ms
		int retry = 0;
		// Traced with every call failing: the first call, then sleep, call (retry 1), sleep, call
		// (retry 2), sleep, call (retry 3), sleep, and break. That is 4 calls and about 400 ms of
		// sleep. A positive return also ends the loop but skips the copy below.
		while (ret < 0) {
			try {
				// sleep is static and always pauses the current thread. An interruption is printed
				// and swallowed, and the retry continues.
				Thread.currentThread().sleep(100);
			}catch (Exception e){
				e.printStackTrace();
			}
			if (retry >= 3) {
				break;
			}
			ret = spSecManage.PedCalDes(algoflag, mode, input, posByteArray);
			retry++;
		}
		if(ret == 0){
			System.arraycopy(posByteArray.buffer, 0, output, 0, posByteArray.buffer.length);
		}
		return ret;
	}

    // DUKPT 加解密算法
	public int PedDukptDes(int algoMode, int keyType, int desKeyIdx, byte[] in_data, int in_datalen, byte[] ksn, byte[] out_data, byte[] out_ksn, int desMode) {
		int ret = -1;
		PosByteArray outKsnBuf = new PosByteArray(out_ksn, out_ksn.length);

		PosByteArray outDataBuf = new PosByteArray(out_data, out_data.length);
		ret = spSecManage.PedDukptDes(algoMode, keyType, in_data, desMode, ksn, outKsnBuf, outDataBuf);
		if(ret == 0){
			System.arraycopy(outKsnBuf.buffer, 0, out_ksn, 0, outKsnBuf.buffer.length);
			System.arraycopy(outDataBuf.buffer, 0, out_data, 0, outDataBuf.buffer.length);
		}
		return ret;
	}

	// 自增 ksn
	public int PedDukptIncreaseKsn(int keyindex) {
		return spSecManage.PedDukptIncreaseKsn(keyindex);

	}

    // 擦除密钥
	public int PedErase() {
		return spSecManage.PedErase();
	}

    // 获取 ksn
	public int PedGetDukptKSN(int keyIdx, byte[] out_ksn) {
		int ret;
		PosByteArray posByteArray = new PosByteArray(out_ksn, out_ksn.length);
		ret = spSecManage.PedGetDukptKsn(keyIdx, posByteArray);
		if(ret == 0){
			System.arraycopy(posByteArray.buffer, 0, out_ksn, 0, posByteArray.buffer.length);
		}
		return ret;
	}

    // 取密钥 KCV
	public int PedGetKcv(int keyType, int keyIdx, int checkMode, int desKeyIdx, byte[] checkData, byte[] kcv) {
		int ret = -1;
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkData);
		PosByteArray posByteArray = new PosByteArray(kcv, kcv.length);
		ret = spSecManage.PedGetKcv(keyType, keyIdx, pedKcvInfo, posByteArray);
		if(ret == 0){
			System.arraycopy(posByteArray.buffer, 0, kcv, 0, posByteArray.buffer.length);
		}
		return ret;
	}

    // 生成 mac
	public int PedGetMac(int algoflag, int keyidx, byte[] in_data, byte[] out_mac, int mode) {
		int ret = -1;
		PosByteArray posByteArray = new PosByteArray(out_mac, out_mac.length);
		ret = spSecManage.PedGetMac(algoflag, mode, in_data, posByteArray);
		if(ret == 0){
			System.arraycopy(posByteArray.buffer, 0, out_mac, 0, posByteArray.buffer.length);
		}
		return ret;
	}

	// 生成 DUKPT mac
	public int PedGetDukptMac(int algoflag, int keyidx, byte[] in_data, byte[] out_mac, byte[] ksn, int mode) {
		int ret = -1;
		PosByteArray macBuf = new PosByteArray(out_mac, out_mac.length);
		PosByteArray ksnBuf = new PosByteArray(ksn, ksn.length);
		ret = spSecManage.PedGetMacDukpt(algoflag, mode, in_data, macBuf, ksnBuf);
		if(ret == 0){
			System.arraycopy(macBuf.buffer, 0, out_mac, 0, macBuf.buffer.length);
			System.arraycopy(ksnBuf.buffer, 0, ksn, 0, ksnBuf.buffer.length);
		}
		return ret;
	}

    // PIN BLOCK
	public int PedPinBlock(Activity activity, int algoflag, String pinRandomNum, String cardNum, byte[] pinBlock, byte pinBlen, long timeout, byte[] pinKeyIdx) {
		return -1;
	}

	//dukpt pinblock
	public int PedPinDukptInit(Activity activity, int algoflag, String pinRandomNum, String cardNum, byte[] ksn, byte[] outputKsn, byte[] pinBlock, byte pinLen, long timeout) {
		return -1;
	}

    // PED输入PIN码
	public int PedPsamPinBlockInit(byte keyType, byte[] desKeyIdx, byte pinLen, byte[] ksn, byte[] outputKsn, byte desMode, byte[] pinBlock, byte desKeyType, long timeout) {
		return -1;
	}
	
	// 获取随机数
	public int PedGetRandom(int randomLen, byte[] random){
		int ret = -1;
		PosByteArray posByteArray = new PosByteArray(random, random.length);
		ret = spSecManage.PedGetRandom(randomLen, posByteArray);
		if(ret == 0){
			System.arraycopy(posByteArray.buffer, 0, random, 0, posByteArray.buffer.length);
		}
		return ret;
	}

	public int PedEncryMagDetect() {
		int ret;
		ret = spCardManage.detectCard(null, 0);
		return ret;
	}

	/**
	 * Data type 2 matches the "magcard-fetch-data-type" 2 set by PedEncryMagInit, so that init
	 * must run before this read. Success is ret > 0, and the result arrives in mSerialNum.
	 */
	public int PedEncryMagRead(byte[] out_buf) {
		int ret = -1;
		PosCardInfo cardinfo = new PosCardInfo(4, 2, 0,	out_buf, null);
		ret = spCardManage.getCardInfo(4, cardinfo);
		if(ret > 0){
			System.arraycopy(cardinfo.mSerialNum, 0, out_buf, 0, cardinfo.mSerialNum.length);
		}

		return ret;
	}

	/**
	 * Opens the magnetic reader for data type 2 with a TTK index and mode. The byte mode is
	 * widened to int, so negative byte values stay negative.
	 */
	public int PedEncryMagInit(int ttkeyidx, byte mode) {
		int ret;
		Bundle paramBundle = new Bundle();
		paramBundle.putInt("magcard-fetch-data-type", 2);
		paramBundle.putInt("magcard-encrypt-data-ttkidx", ttkeyidx);
		paramBundle.putInt("magcard-encrypt-data-mode", mode);

		ret = spCardManage.open(4, paramBundle);
		return ret;
	}

	/**
	 * The RSA PIN key is built from modulus, exponent and random. timeout is narrowed with an int
	 * cast, so a long above Integer.MAX_VALUE wraps, for example 2^31 becomes -2^31.
	 */
	public int PedVerifyCipherPin(Activity activity, int algoflag, String pinRandomNum, int keyType, byte[] modulus, int modulus_len, byte[] exponent, int exponent_len,byte[] random, int keyMode, long timeout, int keyIdx, byte[] cardNo) {
		int ret = -1;
		PedRsaPinKey pedRsaPinKey = new PedRsaPinKey(modulus, exponent, random);
		ret = spSecManage.PedVerifyCipherPin(algoflag, keyMode, (int)timeout, pinRandomNum, pedRsaPinKey);
		return ret;
	}

	/**
	 * keyType goes in the SDK's second position and timeout in the third, with pinRandomNum last.
	 */
	public int PedVerifyPlainPin(Activity activity, int algoflag, String pinRandomNum, int keyType, int timeout, int pinStatus, byte[] cardNo) {
		return spSecManage.PedVerifyPlainPin(algoflag, keyType, timeout, pinRandomNum);
	}


    // 写密钥到PED
	public int PedWriteKey(int srcKeyType, int srcKeyIdx, int desKeyType, int desKeyIdx, int algoflag, int keyLen, byte[] bufIn, int mode, byte[] checkBufIn) {
		int ret;

		LogUtil.i(this.getClass(), "PedWriteKey:");
		LogUtil.i(this.getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + desKeyType + " dstKeyIdx:" + desKeyIdx + " algthflag:" + algoflag + " dstKeyLen:" + keyLen);
		LogUtil.i(this.getClass(), "mode:" + mode);

		if (null != checkBufIn) {
			// The check buffer is logged before the mode test below, so the logged value may
			// differ from what is sent.
			LogUtil.i(this.getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(checkBufIn, checkBufIn.length));
		}

		// With mode 0, any caller check data is replaced by a new 5-byte array, so check data only
		// reaches the PED for non-zero modes.
		if (0 == mode) {
			checkBufIn = new byte[5];
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType, srcKeyIdx, desKeyType, desKeyIdx, algoflag, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}


	/**
	 * Overload with a fixed source type of PED_TMK, algorithm flag 0 and length bufIn.length.
	 * Unlike the other writers, a null checkBufIn keeps the caller's checkMode and pairs it with a
	 * 5-byte array.
	 */
	public int PedWriteKey(int desKeyType, int desKeyIdx, int srcKeyIdx,byte[] bufIn, int checkMode, byte[] checkBufIn){
		int ret = -1;



			PedKeyInfo pedKeyInfo = new PedKeyInfo(SpFunctions.PED_TMK, srcKeyIdx, desKeyType, desKeyIdx, 0, bufIn.length, bufIn);
			byte[] input = new byte[5];

			PedKcvInfo pedKcvInfo = null;

			if(checkBufIn != null)
				pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
			else
				pedKcvInfo = new PedKcvInfo(checkMode, input);
			ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
			return ret;
	}

	//写TMK 到PED
	public int PedWriteTMK(byte[] bufIn, int desKeyIdx, int keyLen) {
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TMK, desKeyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		LogUtil.e(this.getClass(), "PedWriteTMK PedKeyInfo = " + pedKeyInfo.toString());
		LogUtil.e(this.getClass(), "PedWriteTMK PedKcvInfo = " + pedKcvInfo.toString());
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * Same as PedWriteTMK but with the SM4 flag (0x20). keyLen is passed as given and does not
	 * affect the algorithm.
	 */
	public int PedWriteTMKSM4(byte[] bufIn, int desKeyIdx, int keyLen) {
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = PED_SM4;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TMK, desKeyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	//用TLK 写TMK 到PED
	public int PedWriteTMKByTlk(byte[] bufIn, int keyIdx, int keyLen, byte[] checkBufIn) {
		int ret = -1;
		int checkMode = 1;
		int keyFrom = PED_TLK;
		if(checkBufIn == null){
			checkBufIn = new byte[5];
			checkMode = 0;
			LogUtil.e(this.getClass(), "PedWriteTMK 不校验 kcv");
		}else {
			LogUtil.e(this.getClass(), "PedWriteTMK 校验 kcv");
		}
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(keyFrom, 1, PED_TMK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * The source is type PED_TMK at index 0x40. The KCV rule is the same as PedWriteTMKByTlk: mode
	 * 1 with data, mode 0 without. The SDK result is logged and returned.
	 */
	public int PedWriteTMK(byte[] bufIn, int desKeyIdx, int keyLen, byte[] checkBufIn) {
		int ret = -1;
		int checkMode = 1;
		int keyFrom = PED_TMK;
		if(checkBufIn == null){
			checkBufIn = new byte[5];
			checkMode = 0;
			LogUtil.e(this.getClass(), "PedWriteTMK 不校验 kcv");
		}else {
			LogUtil.e(this.getClass(), "PedWriteTMK 校验 kcv");
		}
		int algo = keyLen == 8?PED_DES:PED_TDES;

		PedKeyInfo pedKeyInfo = new PedKeyInfo(keyFrom, 0x40, PED_TMK, desKeyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		LogUtil.i(this.getClass(), "[pedKeyInfo] = " + pedKeyInfo.toString());
		LogUtil.i(this.getClass(), "[pedKcvInfo] = " + pedKcvInfo.toString());
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		LogUtil.i(this.getClass(), "[PedWriteTMK] = " + ret);

		return ret;
	}

	/**
	 * Despite sharing a name with the TMK-sourced overload above, this one decrypts under TLK
	 * index 1, with the SM4 flag.
	 */
	public int PedWriteTMKSM4(byte[] bufIn, int desKeyIdx, int keyLen, byte[] checkBufIn) {
		int ret = -1;
		int checkMode = 1;
		int keyFrom = PED_TLK;
		if(checkBufIn == null){
			checkBufIn = new byte[5];
			checkMode = 0;
			LogUtil.e(this.getClass(), "PedWriteTMK 不校验 kcv");
		}else {
			LogUtil.e(this.getClass(), "PedWriteTMK 校验 kcv");
		}
		int algo = PED_SM4;

		PedKeyInfo pedKeyInfo = new PedKeyInfo(keyFrom, 1, PED_TMK, desKeyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	// 写TPK 到PED，用TMK 解密
	public int PedWriteTPK(int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;

		int checkMode = 1;
		if (checkBufIn == null) {
			checkMode = 0;
			checkBufIn = new byte[5];
			LogUtil.e(this.getClass(), "PedWriteTPK 不校验 kcv");
		} else {
			LogUtil.e(this.getClass(), "PedWriteTPK 校验 kcv");
		}
		int algo = keyLen == 8 ? PED_DES : PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyIdx, PED_TPK, 1, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);

		PedWriteTDKByIndex(PIN_KEY_INDEX, bufIn, keyLen);

		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}
	
	/**
	 * keyFrom is the TMK index and keyIdx the TPK index. For keyFrom 1 and keyIdx 3, the TPK goes
	 * to slot 3 and its TDK copy to slot 4 under TMK 1. Keeping keyIdx + 1 free for that copy is
	 * the caller's job.
	 */
	public int PedWriteTPK(int keyFrom, int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;

		int checkMode = 1;
		if (checkBufIn == null) {
			checkMode = 0;
			checkBufIn = new byte[5];
			LogUtil.e(this.getClass(), "PedWriteTPK 不校验 kcv");
		} else {
			LogUtil.e(this.getClass(), "PedWriteTPK 校验 kcv");
		}
		int algo = keyLen == 8 ? PED_DES : PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyFrom, PED_TPK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		LogUtil.i(this.getClass(), "[pedKeyInfo] = " + pedKeyInfo.toString());
		LogUtil.i(this.getClass(), "[pedKcvInfo] = " + pedKcvInfo.toString());

		PedWriteTDKByIndex(keyFrom, keyIdx+1, bufIn, keyLen);

		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * SM4 form of the five-argument PedWriteTPK. The TDK copy at keyIdx + 1 is also SM4, and its
	 * result is ignored.
	 */
	public int PedWriteTPKSM4(int keyFrom, int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;

		int checkMode = 1;
		if (checkBufIn == null) {
			checkMode = 0;
			checkBufIn = new byte[5];
			LogUtil.e(this.getClass(), "PedWriteTPK 不校验 kcv");
		} else {
			LogUtil.e(this.getClass(), "PedWriteTPK 校验 kcv");
		}
		int algo = PED_SM4;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyFrom, PED_TPK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		PedWriteTDKByIndexSM4(keyFrom, keyIdx + 1, bufIn, keyLen);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	//写TAK 到PED，用TMK 解密
	public int PedWriteTAK(int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;

		int checkMode = 1;
		if (checkBufIn == null) {
			checkMode = 0;
			checkBufIn = new byte[5];
			LogUtil.e(this.getClass(), "PedWriteTAK 不校验 kcv");
		} else {
			LogUtil.e(this.getClass(), "PedWriteTAK 校验 kcv");
		}
		int algo = keyLen == 8 ? PED_DES : PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyIdx, PED_TAK, 2, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		PedWriteTDKByIndex(MAC_KEY_INDEX, bufIn, keyLen);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * As in the five-argument PedWriteTPK, the TAK goes to keyIdx and the TDK copy to keyIdx + 1,
	 * both decrypted under TMK keyFrom.
	 */
	public int PedWriteTAK(int keyFrom, int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;

		int checkMode = 1;
		if (checkBufIn == null) {
			checkMode = 0;
			checkBufIn = new byte[5];
			LogUtil.e(this.getClass(), "PedWriteTAK 不校验 kcv");
		} else {
			LogUtil.e(this.getClass(), "PedWriteTAK 校验 kcv");
		}
		int algo = keyLen == 8 ? PED_DES : PED_TDES;

		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyFrom, PED_TAK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		LogUtil.i(this.getClass(), "[pedKeyInfo] = " + pedKeyInfo.toString());
		LogUtil.i(this.getClass(), "[pedKcvInfo] = " + pedKcvInfo.toString());

		PedWriteTDKByIndex(keyFrom, keyIdx+1, bufIn, keyLen);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);

		return ret;
	}

	/**
	 * SM4 form: both the TAK and its TDK copy at keyIdx + 1 use the 0x20 flag.
	 */
	public int PedWriteTAKSM4(int keyFrom, int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;

		int checkMode = 1;
		if (checkBufIn == null) {
			checkMode = 0;
			checkBufIn = new byte[5];
			LogUtil.e(this.getClass(), "PedWriteTAK 不校验 kcv");
		} else {
			LogUtil.e(this.getClass(), "PedWriteTAK 校验 kcv");
		}
		int algo = PED_SM4;

		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyFrom, PED_TAK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		PedWriteTDKByIndexSM4(keyFrom, keyIdx+1, bufIn, keyLen);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);

		return ret;
	}

	//写TAK 到PED，不解密
	public int PedWriteTAKNotDecrpt(byte[] bufIn, int keyLen) {
		int ret = -1;
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TAK, 2, algo, keyLen, bufIn);
		return spSecManage.PedWriteKey(pedKeyInfo, new PedKcvInfo(0, null));
	}

	//写TAK 到PED，不校验 kcv
	public int PedWriteTAK_NotCheck(int keyIdx, byte[] bufIn, int keyLen) {
		int ret;
		int checkMode = 0;

		byte[] checkBufIn = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;

		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyIdx, PED_TAK, 2, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	//写TDK 到PED
	public int PedWriteTDK(int keyIdx, byte[] bufIn, int keyLen) {
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TDK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * 用于国密SM4装载
	 */
	public int PedWriteSM4(int keyIdx, byte[] bufIn, int keyLen) {
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = PED_SM4;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TDK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	//写TDK 到PED，用TMK 解密
	public int PedWriteTDKByIndex(int keyIdx, byte[] bufIn, int keyLen) {
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, 1, PED_TDK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * Used by the five-argument writers with keyIdx + 1, so the copy is decrypted under the same
	 * TMK as the main key.
	 */
	public int PedWriteTDKByIndex(int keyFrom, int keyIdx, byte[] bufIn, int keyLen) {
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyFrom, PED_TDK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	public int PedWriteTDKByIndexSM4(int keyFrom, int keyIdx, byte[] bufIn, int keyLen) {
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = PED_SM4;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyFrom, PED_TDK, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * Writes into TDK slot PROTECTKEYINDEX (9), with source 0 and no KCV.
	 */
	public int PedWriteProtectKeyWithoutKcv(byte[] bufIn, int keyLen){
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TDK, PROTECTKEYINDEX, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}
	
	/**
	 * Writes into TDK slot TMPKEYINDEX (12), the same slot as TRACK_KEY_INDEX.
	 */
	public int PedWriteTmpKeyWithoutKcv(byte[] bufIn, int keyLen){
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TDK, TMPKEYINDEX, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}
	
	/**
	 * Writes into TEK slot 4, with source 0 and no KCV.
	 */
	public int PedWriteTEK(byte[] bufIn, int keyLen) {
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TEK, 4, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * 关键密钥保护密钥
	 */
	public int PedWriteTTK(byte[] bufIn, int keyLen) {
		int ret = -1;
		int checkMode = 0;
		byte[]  checkBufIn = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TTK, 5, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	//写TRK 到PED，用TMK 解密
	public int PedWriteTRK(int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;
		int checkMode = 1;
		if(checkBufIn == null){
			checkMode = 0;
			checkBufIn = new byte[5];
			LogUtil.e(this.getClass(), "PedWriteTRK 不校验 kcv");
		}else {
			LogUtil.e(this.getClass(), "PedWriteTRK 校验 kcv");
		}
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyIdx, 6, 6, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		PedWriteTDKByIndex(TRACK_KEY_INDEX, bufIn, keyLen);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * The TRK goes to keyIdx under TMK keyFrom, and the TDK copy to keyIdx + 1 under the same TMK.
	 */
	public int PedWriteTRK(int keyFrom, int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;
		int checkMode = 1;
		if(checkBufIn == null){
			checkMode = 0;
			checkBufIn = new byte[5];
			LogUtil.e(this.getClass(), "PedWriteTRK 不校验 kcv");
		}else {
			LogUtil.e(this.getClass(), "PedWriteTRK 校验 kcv");
		}
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyFrom, 6, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		LogUtil.i(this.getClass(), "[pedKeyInfo] = " + pedKeyInfo.toString());
		LogUtil.i(this.getClass(), "[pedKcvInfo] = " + pedKcvInfo.toString());
		PedWriteTDKByIndex(keyFrom, keyIdx+1, bufIn, keyLen);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * SM4 form. Both the type-6 key and the TDK copy use the 0x20 flag.
	 */
	public int PedWriteTRKSM4(int keyFrom, int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;
		int checkMode = 1;
		if(checkBufIn == null){
			checkMode = 0;
			checkBufIn = new byte[5];
			LogUtil.e(this.getClass(), "PedWriteTRK 不校验 kcv");
		}else {
			LogUtil.e(this.getClass(), "PedWriteTRK 校验 kcv");
		}
		int algo = PED_SM4;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyFrom, 6, keyIdx, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn);
		PedWriteTDKByIndexSM4(keyFrom, keyIdx+1, bufIn, keyLen);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * Writes type 6 at index 8 under the TMK at keyIdx, with check mode 0 and a new 5-byte array.
	 */
	public int PedWriteTAK_NEW(int keyIdx, byte[] bufIn, int keyLen, byte[] checkBufIn) {
		int ret = -1;
		int checkMode = 0;

		byte[]  checkBufIn2 = new byte[5];
		int algo = keyLen == 8?PED_DES:PED_TDES;
		PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TMK, keyIdx, 6,
				8, algo, keyLen, bufIn);
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkBufIn2);
		ret = spSecManage.PedWriteKey(pedKeyInfo, pedKcvInfo);
		return ret;
	}

	/**
	 * 解析密文密钥到PED中
	 */
	public int PedWriteKeyVar(int srcKeyType, int srcKeyIdx, int desKeyType,
							  int desKeyIdx, byte[] bufIn, int checkMode, int checkLen, byte[] checkBufIn) {

		// Forwards the source type, source index and ciphertext to the SDK's PedWriteKeyVar.
		return spSecManage.PedWriteKeyVar(srcKeyType, srcKeyIdx, bufIn);
	}

	/**
	 * 写 TIK密钥
	 */
	public int PedWriteTIK(int keyType, int keyIdx, int algorithm, byte[] bufIn, byte[] checkBufIn,
						   int checkMode, int checkLen, byte[] checkData) {
		// checkMode and checkData form the KCV object, while checkBufIn is passed to PedWriteTIK
		// as a separate argument.
		PedKcvInfo pedKcvInfo = new PedKcvInfo(checkMode, checkData);
		int ret = spSecManage.PedWriteTIK(keyType, keyIdx, algorithm, bufIn, checkBufIn, pedKcvInfo);
		return ret;
	}

	/**
	 * 设置键盘按键灵敏度
	 */
	public int PedSetIntervaltime(int intervaltime) {
		// The same value fills both interval arguments of PedSetIntervalTime.
		return spSecManage.PedSetIntervalTime(intervaltime, intervaltime);
	}

	//	  此函数获得当前API的版本号
	@SuppressLint("NewApi")
	public int GetVer(byte[] verInfo) {
		int ret = -1;
		String str = spAccManage.getSdkVersion();
		// An empty version string returns -1. Otherwise the BCD bytes from StrToBCD are copied, so
		// verInfo must be at least versionName.length or arraycopy throws.
		if(!str.isEmpty()) {
			byte[] versionName = BCDHelper.StrToBCD(str);
			System.arraycopy(versionName, 0, verInfo, 0, versionName.length);
			ret = 0;
		}
		return ret;
	}

	/**
	 * Returns the SDK version string as is, without BCD conversion.
	 */
	public String GetVer() {
		return spAccManage.getSdkVersion();
	}
	
	public int SysSelfCheck(int item){
		return spSecManage.SysHwSelfCheck(item);
	}

	public int SysActSecurity(byte[] plen){
		int ret = -1;
		PosByteArray posByteArray = new PosByteArray(plen, plen.length);
		if(ret == 0){
			System.arraycopy(posByteArray.buffer, 0, plen, 0, posByteArray.buffer.length);
		}
		return ret;
	}

	public int SysSensorCheck(byte[] plen){
		int ret = -1;
		PosByteArray posByteArray = new PosByteArray(plen, plen.length);
		if(ret == 0){
			System.arraycopy(posByteArray.buffer, 0, plen, 0, posByteArray.buffer.length);
		}
		return ret;
	}

	/**
	 * Returns 0 whatever setDateTime does. Only an exception thrown by the SDK reaches the caller.
	 */
	public int SysSetDateTime(byte[] DateTime){
		spAccManage.setDateTime(DateTime);
		return  0;
	}

	/**
	 * The SDK status from PedGetRandom is discarded. Callers get the filled wrapper and must judge
	 * success from its buffer.
	 */
	public PosByteArray getRandom(int pinBlockLen) {
		PosByteArray posByteArray = new PosByteArray();
		spSecManage.PedGetRandom(pinBlockLen, posByteArray);
		return posByteArray;
	}

}
