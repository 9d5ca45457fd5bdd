package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService {

	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private GlobalTransData mPosApp = GlobalTransData.getInstance();
	private PinEventListener pinEventListener = new PinEventListener();
	private boolean ListenerLock = false;

	private boolean isDukptKey = false;

	/**
	 * 概述：将磁道加密 <br>
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public String encryptMagTrack(String TrackValue, int keyIndex)
			throws Exception {
		validateW9110();
		if (TrackValue == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString(
					"data不可为null", "Data cannot be null"));
		}
		SpFunctions spf = new SpFunctions();
		// 替换等号为D
		String srcData = TrackValue.replace('=', 'D');
		int len = srcData.length();
		// 在数据前加上长度，长度超过50时左补0为4位
		if (len > 50) {
			String lenStr = AppUtil.fillZeroLeft(len + "", 4);
			srcData = lenStr + srcData;
		} else {
			srcData = len + srcData;
		}
		LogUtil.i(getClass(), "len:" + len);

		// 不足8的倍数则用0补整8的倍数
		String zero = "0000000000000000";
		int l = srcData.length();
		if (l % 16 != 0) {
			int s = 16 - l % 16;
			srcData += zero.substring(0, s);
		}
		srcData.getBytes();
		byte[] bufIn = new byte[srcData.length() / 2
				+ (srcData.length() % 2)];
		// 先进行bcd编码
		byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
		int len3 = bcdData.length;
		byte[] bufOut = new byte[bcdData.length];
		spf.PedDes(keyIndex, len3, bcdData, bufOut, 1);
		LogUtil.i(getClass(), "磁道加密后的数据:" + new String(bufOut));
		LogUtil.i(getClass(), BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}

	
	/**
	 * 写入密钥
	 * 
	 * @param srcKeyType
	 *            源密钥类型
	 * @param srcKeyIdx
	 *            源密钥索引
	 * @param dstKeyType
	 *            目的密钥类型
	 * @param dstKeyIdx
	 *            目的密钥索引
	 * @param dstKeyLen
	 *            目的密钥长度
	 * @param bufIn
	 *            传入数据（目的密钥）
	 * @param mode
	 *            密钥写入模式
	 * @param checkBufIn
	 *            传入检查数据
	 * @return 写入是否成功
	 */
	@JavascriptInterface
	public boolean LoadKey(int srcKeyType, int srcKeyIdx, int dstKeyType,
			int dstKeyIdx, int dstKeyLen, byte[] bufIn, int mode,
			byte[] checkBufIn) {
		byte[] aucCheckBufIn = new byte[5];
		LogUtil.i(getClass(), "LoadKey:");
		LogUtil.i(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:"
				+ srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:"
				+ dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufInLen:"
				+ bufIn.length);
		LogUtil.i(getClass(), "mode:" + mode);
		validateInclude(srcKeyType, "srcKeyType", keyTypes);
		validateInclude(dstKeyType, "dstKeyType", keyTypes);
		if (checkBufIn != null) {
			LogUtil.i(
					getClass(),
					"aucCheckBufIn:"
							+ BCDHelper.hex2DebugHexString(checkBufIn,
									checkBufIn.length));
			aucCheckBufIn[0] = 0x04;
			System.arraycopy(checkBufIn, 0, aucCheckBufIn, 1, 4);
		}

		int iRet = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType,
				dstKeyIdx, 0x00, dstKeyLen, bufIn, mode, aucCheckBufIn);
		if (iRet == 0) {
			LogUtil.i(getClass(), "LoadKey:true");
			return true;
		}
		
		LogUtil.i(getClass(), "LoadKey:false " + iRet);
		return false;
	}

	/**
	 * Write Key
	 * 
	 * @param srcKeyType
	 *            key master key type
	 * @param srcKeyIdx
	 *            key master key index
	 * @param dstKeyType
	 *            write the source key type
	 * @param dstKeyIdx
	 *            write the source key index
	 * @param dstKeyLen
	 *            desk key length
	 * @param bufIn
	 *            destination secret keys
	 * @param mode
	 *            encryption mode
	 * @param checkBufIn
	 *              Check value
	 * @return 0 if successful, otherwise the error code
	 */
	@JavascriptInterface
	public int LoadKeyI(int srcKeyType, int srcKeyIdx, int dstKeyType,
			int dstKeyIdx, int dstKeyLen, byte[] bufIn, int mode,
			byte[] checkBufIn) {
		byte[] aucCheckBufIn = new byte[5];
		LogUtil.i(getClass(), "LoadKey:");
		LogUtil.i(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:"
				+ srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:"
				+ dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufInLen:"
				+ bufIn.length);
		LogUtil.i(getClass(), "mode:" + mode);
		validateInclude(srcKeyType, "srcKeyType", keyTypes);
		validateInclude(dstKeyType, "dstKeyType", keyTypes);
		
		if (checkBufIn != null) {
			LogUtil.i(
					getClass(),
					"aucCheckBufIn:"
							+ BCDHelper.hex2DebugHexString(checkBufIn,
									checkBufIn.length));
	
			aucCheckBufIn[0] = 0x04;
			System.arraycopy(checkBufIn, 0, aucCheckBufIn, 1, 4);
		}

		return spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx,
				0x00, dstKeyLen, bufIn, mode, aucCheckBufIn);
	}

	/***********************************************************************
	 * 写入密钥
	 * @param srcKeyType 主密钥类型
	 * @param srcKeyIdx 主密钥索引
	 * @param dstKeyType 要写的密钥类型
	 * @param dstKeyIdx 要写的密钥索引
	 * @param dstKeyLen 密钥长度
	 * @param bufIn 要写的密钥
	 * @param mode 加密模式
	 * @param checkBufIn 校验值
	 * @return 是否成功
	 ***********************************************************************
	 */
	@JavascriptInterface
	public boolean LoadKeySM4(int srcKeyType, int srcKeyIdx, int dstKeyType,
			int dstKeyIdx, int dstKeyLen, byte[] bufIn, int mode,
			byte[] checkBufIn) {
		byte[] aucCheckBufIn = new byte[5];
		LogUtil.i(getClass(), "LoadKey:");
		LogUtil.i(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:"
				+ srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:"
				+ dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufInLen:"
				+ bufIn.length);
		LogUtil.i(getClass(), "mode:" + mode);
		validateInclude(srcKeyType, "srcKeyType", keyTypes);
		validateInclude(dstKeyType, "dstKeyType", keyTypes);
		if (checkBufIn != null) {
			LogUtil.i(
					getClass(),
					"aucCheckBufIn:"
							+ BCDHelper.hex2DebugHexString(checkBufIn,
									checkBufIn.length));
			aucCheckBufIn[0] = 0x04;
			System.arraycopy(checkBufIn, 0, aucCheckBufIn, 1, 4);
		}

		int ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType,
				dstKeyIdx, 0x20, dstKeyLen, bufIn, mode, aucCheckBufIn);
		if (ret == 0) {
			LogUtil.i(getClass(), "LoadKey:true");
			return true;
		}else{
			LogUtil.i(getClass(), "LoadKey:false " + ret);
			return false;
		}
	}

	/***********************************************************************
	 * 获取联机PIN
	 * @param panBlock 卡号块
	 * @param lenPIN PIN长度
	 * @param timeinterval Pin输入时间
	 ***********************************************************************
	 */
	@JavascriptInterface
	public void inputOnlinePin(String panBlock, byte[] lenPIN, int timeinterval) {
		LogUtil.i(getClass(), "进入inputOnlinePin");
		LogUtil.i(getClass(), "panBlock为 " + panBlock);
		validateW9110();
		ListenerLock = false;
		isDukptKey = false;
		mPosSecManager.registerListener(pinEventListener);

		String setLenPIN = "";
		String tmpLen = "";
		for (int i = 0; i < lenPIN.length; i++) {
			tmpLen = "" + lenPIN[i];
			setLenPIN += tmpLen;
			if (i < lenPIN.length - 1) {
				setLenPIN += ',';
			}
		}
		LogUtil.i(getClass(), "设置长度为 " + setLenPIN);
		
		LogUtil.i(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
		
		if (panBlock == null) {
			panBlock = "0000000000000000";
		} else {
			if (panBlock.length() < 13) {
				String format = "%0" + (16 - panBlock.length()) + "d";
				String bankidx = String.format(format, 0);
				panBlock = bankidx + panBlock;
			}
		}
		panBlock = panBlock.substring(panBlock.length() - 13,
				panBlock.length() - 1);
		byte[] psTmp = new byte[24];
		int len = 16 - panBlock.length();
		for (int i = 0; i < len; i++) {
			panBlock = '0' + panBlock;
		}
		System.arraycopy(panBlock.getBytes(), 0, psTmp, 0, 16);
		System.arraycopy(new byte[8], 0, psTmp, 16, 8);

		int iRet2 = mPosSecManager.PedGetPinBlock(1, timeinterval, 0, 60000,
				psTmp, setLenPIN);
		LogUtil.i(getClass(), "setPinLengthLimit iRet = " + iRet2);
	}

	
	/**
	 * 概述：根据keyindex加密数据 <br>
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public String encryptDataByindex(int keyindex, String CustomerData)
			throws Exception {
		if (CustomerData == null) {
			throw new Exception("data不可为null");
		}
		byte[] bufIn = new byte[CustomerData.length() / 2
				+ (CustomerData.length() % 2)];
		// 先进行bcd编码
		byte[] bcdData = BCDHelper.stringToBcd(CustomerData,
				CustomerData.length());

		byte[] bufOut = new byte[bcdData.length];
		spdev.PedDes(keyindex, bcdData.length, bcdData, bufOut, 1);
		LogUtil.i(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}

	/**
	 * 概述：根据keyindex解密数据 <br>
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public String decryptDataByindex(int keyindex, String CustomerData)
			throws Exception {
		validateW9110();
		if (CustomerData == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString(
					"data不可为null", "Data cannot be null"));
		}
		byte[] bufIn = new byte[CustomerData.length() / 2
				+ (CustomerData.length() % 2)];
		// 先进行bcd编码
		byte[] bcdData = BCDHelper.stringToBcd(CustomerData,
				CustomerData.length());
		LogUtil.i(getClass(), "bcdData[" + bcdData.length + "] :"
				+ BCDHelper.hex2DebugHexString((bcdData), bcdData.length));

		byte[] bufOut = new byte[bcdData.length];
		spdev.PedDes(keyindex, bcdData.length, bcdData, bufOut, 0);
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}

	/** 国密透传数据，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_RAW(byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmTransmitData(data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM2加密，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM2_Encrypt(byte[] key, byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Encrypt(key, data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM2解密，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM2_Decrypt(byte[] key, byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Decrypt(key, data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM2签名，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM2_Sign(byte[] key, byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Sign(key, data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM2验签，失败或异常时返回false */
	@JavascriptInterface
	public boolean GM_SM2_Verify(byte[] key, byte[] data, byte[] sign) {
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Verify(key, data, sign);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return false;
		}
		return true;
	}

	/** SM2摘要，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM2_Digest(byte[] userId, byte[] key, byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM2Digest(userId, key, data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	/** SM3摘要，失败时返回null */
	@JavascriptInterface
	public PosByteArray GM_SM3_Digest(byte[] data) {
		PosByteArray array = new PosByteArray();
		int ret = -1;
		try {
			ret = mPosSecManager.GmSM3Digest(data, array);
		} catch (Exception e) {
			LogUtil.e(getClass(), "GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
		}
		if (ret != 0) {
			return null;
		}
		return array;
	}

	private int ONEROW = 6;// 每行6个密钥
	private int MAXINDEX = 64;// 最大索引
	private int MAXROWS = MAXINDEX / ONEROW;// 最大行数
	private static final int[] keyTypes = { 1, 4, 5, 6, 2, 3, 9, 0 };

	/** 从主密钥得到工作密钥的索引*/
	private int getKeyIndex(int keyType, int mkid) {
		LogUtil.i(getClass(), "getKeyIndex");
		if (keyType != 4 &&// 不是工作密钥类型就报错
				keyType != 3
				&& keyType != 6) {
			LogUtil.e(getClass(), "工作密钥类型错误!");
			return -1;
		}
		if (mkid < 1 || mkid > MAXROWS) {// 主密钥索引错误
			LogUtil.e(getClass(), "主密钥索引非法!");
			return -1;
		}
		int keyid = -1;
		switch (keyType) {
		case 4:
			keyid = (mkid - 1) * ONEROW + 1;// 密钥索引=（主密钥索引-1）*6+1
			break;
		case 3:
			keyid = (mkid - 1) * ONEROW + 3;// 密钥索引=（主密钥索引-1）*6+3
			break;
		case 6:
			keyid = (mkid - 1) * ONEROW + 5;// 密钥索引=（主密钥索引-1）*6+5
			break;
		default:
			break;
		}

		LogUtil.i(getClass(), "mkid:" + mkid + " keytype:" + keyType + " keyid:"
				+ keyid);

		return keyid;

	}

	/***********************************************************************
	 * 加载主密钥
	 * @param mkValue 主密钥
	 * @return 是否加载成功
	 ***********************************************************************
	 */
	@JavascriptInterface
	public boolean loadProtectKeyNew(String mkValue) throws Exception {
		LogUtil.i(getClass(), "loadProtectKeyNew");
		validateW9110();// 只能在w9110上使用该接口
	
		if (mkValue == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString(
					"keyValue不可为null", "KeyValue cannot be null"));
		}
		/** 检验是否有sn密钥存在 || 如果存在，则不允许加载密匙，直接抛出异常 */
		String SNMK = null;
		try {
			SNMK = KeyTools.GetKeyString(1,16);
		} catch (Exception e1) {
		}
		if (SNMK != null) {
			throw new Exception(
					LanguageUtils
							.getInstanse()
							.getLanguageString(
									"存在SN序列号密钥，无法使用此接口，请使用第三套ByArea密钥接口替代!",
									"With the SN serial number key, this interface cannot be used. Please use the third set of ByArea key interface instead!"));
		}

		byte[] tmpSrc = BCDHelper.stringToBcd(mkValue, mkValue.length());

		int ret = 0;
		byte[] dstKeyValue = tmpSrc;
		ret = LoadKeyI(0, 0, 1, 1, dstKeyValue.length, dstKeyValue, 0, null);
		LogUtil.e(getClass(), "loadProtectKeyNew [ret] = " + ret);
		if (ret == 0) {
			return true;
		}
		else if (ret == 65223) {
			LogUtil.e(getClass(), "原来设备存在TLK，准备执行format操作");
			format();
			return loadProtectKeyNew(mkValue);
		}
		return false;

	}

	/** 加载TMK密钥 */
	@JavascriptInterface
	private boolean loadProtectKeyNew2( String mkValue2) {
		LogUtil.i(getClass(), "loadProtectKeyNew");
		int ret = 0;
		if (mkValue2 == null) {
			return false;
		}
		byte[] newMK = BCDHelper.stringToBcd(mkValue2, mkValue2.length());
		ret = LoadKeyI(0x00, 0, 2, 64,
				newMK.length, newMK, 0, null);
		LogUtil.e(getClass(), "loadProtectKeyNewTMK [ret] = " + ret);
		if (ret == 0) {
			return true;// TMK加载成功
		}
		return false;
	}
}
