package com.tormerix.services;
import android.util.Log;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService  {
	private SpFunctions spdev = new SpFunctions();
	private  PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();



	@JavascriptInterface
	public boolean loadPinKeyBytes(byte[] keyValue , byte[] checkValue) throws Exception {
		LogUtil.i(getClass(), "loadPinKeyBytes");
		int iRet;
		validateW9110();
		if (null == keyValue) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("keyValue不可为null", "KeyValue cannot be null"));
		}
		byte[] chkBuf = new byte[5];
		if (null != checkValue) {
			chkBuf[0] = 0x04;
			System.arraycopy(checkValue, 0, chkBuf, 1, 4);
			LogUtil.i(getClass(),
					"loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			LogUtil.i(getClass(),
					"loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(chkBuf, chkBuf.length));
			iRet = spdev.PedWriteTPK(1, keyValue, keyValue.length, chkBuf);
		} else {
			LogUtil.i(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
			iRet = spdev.PedWriteTPK(1, keyValue, keyValue.length, null);
		}
		LogUtil.i(getClass(), "loadPinKey[iRet]:" + iRet);
		if (0 != iRet) {
			return false;
		}
		return true;
	}

	@JavascriptInterface
	public boolean loadTDKeyBytes(byte[] keyValue , byte[] checkValue) throws Exception {
		LogUtil.i(getClass(), "loadTDKeyBytes");
		validateW9110();
		if (null == keyValue) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("keyValue不可为null", "KeyValue cannot be null"));
		}
		byte[] chkBuf = new byte[5];
		int iRet;
		if (null != checkValue) {
			chkBuf[0] = 0x04;
			System.arraycopy(checkValue, 0, chkBuf, 1, 4);
			LogUtil.i(getClass(),
					"loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue,keyValue.length));
			LogUtil.i(getClass(),
					"loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(chkBuf,chkBuf.length));

			iRet = spdev.PedWriteTRK(1, keyValue, keyValue.length, chkBuf);
		} else {
			LogUtil.i(getClass(),
					"loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue,keyValue.length));
			iRet = spdev.PedWriteTRK(1, keyValue, keyValue.length, null);
		}
		LogUtil.i(getClass(),"loadTDKey[iRet]:" + iRet);
		if (0 != iRet) {
			return false;
		}
		return true;
	}

	/**
	 * 对数据进行加密
	 *
	 * @param keyType
	 *            密钥类型 1~5
	 * @param data
	 *            16进制格式字符串
	 * @return 返回经过密钥加密的16进制数据
	 */
	@JavascriptInterface
	public String encryptData(int keyType, String data) throws Exception {
		validateW9110();
		if (null == data) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("data不可为null", "Data cannot be null"));
		}
		byte[] tmp = new byte[data.length() / 2 + data.length() % 2];
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

		LogUtil.i(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
		byte[] bufOut = new byte[bcdData.length];
		switch (keyType) {
			case 1:
				spdev.PedDes(10, bcdData.length, bcdData, bufOut, 1);
				break;
			case 2:
				spdev.PedDes(6, bcdData.length, bcdData, bufOut, 1);
				break;
			case 3:
				spdev.PedDes(11, bcdData.length, bcdData, bufOut, 1);
				break;
			case 4:
				spdev.PedDes(9, bcdData.length, bcdData, bufOut, 1);
				break;
			case 5:
				spdev.PedDes(12, bcdData.length, bcdData, bufOut, 1);
				break;
			default:
				throw new Exception(
						LanguageUtils.getInstanse().getLanguageString("keyType不存在", "KeyType does not exist"));
		}
		LogUtil.i(getClass(),"加密后的数据:" + BCDHelper.hex2DebugHexString(bufOut,bufOut.length));
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}

	/**
	 * 对数据进行解密
	 *
	 * @param keyType
	 *            密钥类型 1~5，1 不能用于解密
	 * @param data
	 *            16进制格式字符串
	 * @return HexString 返回经过密钥解密的16进制数据
	 */
	@JavascriptInterface
	public String decryptData(int keyType, String data) throws Exception {
		validateW9110();
		if (null == data) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("data不可为null", "Data cannot be null"));
		}
		byte[] tmp = new byte[data.length() / 2 + data.length() % 2];
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

		LogUtil.i(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));

		byte[] bufOut = new byte[bcdData.length];
		switch (keyType) {
			case 1:
				throw new Exception(LanguageUtils.getInstanse().getLanguageString("KeyType.PIN_KEY不能用于解密",
						"KeyType.PIN_KEY cannot be used to decrypt"));
			case 2:
				spdev.PedDes(6, bcdData.length, bcdData, bufOut, 0);
				break;
			case 3:
				spdev.PedDes(11, bcdData.length, bcdData, bufOut, 0);
				break;
			case 4:
				spdev.PedDes(9, bcdData.length, bcdData, bufOut, 0);
				break;
			case 5:
				spdev.PedDes(12, bcdData.length, bcdData, bufOut, 0);
				break;
			default:
				throw new Exception(
						LanguageUtils.getInstanse().getLanguageString("keyType不存在", "KeyType does not exist"));
		}

		// 解密结果可能是明文密钥，只记录长度
		LogUtil.i(getClass(), "解密后的数据长度:" + bufOut.length);
		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
	}


	/**
	 * 带kcv的主密钥写入
	 * @param key 密钥密文
	 * @param kcv 密钥kcv 可为null
	 */
	@JavascriptInterface
	public boolean loadMainKeyWithKcv(String key, String kcv) throws Exception{
		LogUtil.i(getClass(), "loadMainKeyWithKcv: key = " + key + " kcv = " + kcv);
		validateW9110();
		if(key == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("key不可为null", "Key cannot be null"));
		}
		//解密密钥
		String decrptkey = decryptData(4, key);
		LogUtil.i(getClass(), "使用protect密钥解密主密钥完成");
		if (kcv != null) {


			byte[] tmp = new byte[decrptkey.length() / 2 + decrptkey.length() % 2];
			byte[] bcdData = BCDHelper.stringToBcd(decrptkey, decrptkey.length());
			//明文密钥写入tmp区，计算kcv
			spdev.PedWriteTmpKeyWithoutKcv(bcdData, bcdData.length);
			LogUtil.i(getClass(),"将主密钥明文写入tmp密钥");
			String enData = encryptData(5, "0000000000000000");
			LogUtil.i(getClass(), "tmp密钥计算kcv为 = " + enData);
			//比对kcv
			if (enData.startsWith(kcv)) {
				LogUtil.i(getClass(), "kcv比对正确");

				return loadMainKey(decrptkey);
			} else {
				LogUtil.i(getClass(), "kcv比对错误");
			}
			return false;
		} else {
			LogUtil.i(getClass(), "kcv 为null,直接写入主密钥");
			return loadMainKey(decrptkey);
		}
	}

	/**
	 * 写入protect密钥
	 * @param key 保护密钥密文
	 */
	@JavascriptInterface
	public boolean loadProtectKey(String key) throws Exception{
		LogUtil.i(getClass(), "loadProtectKey");
		validateW9110();

		if(key == null) {
			throw new Exception(LanguageUtils.getInstanse().getLanguageString("keyValue不可为null", "KeyValue cannot be null"));
		}

		byte[] tmp = new byte[key.length() / 2 + key.length() % 2];
		byte[] bcdData = BCDHelper.stringToBcd(key, key.length());
		int iret = spdev.PedWriteProtectKeyWithoutKcv(bcdData, bcdData.length);
		LogUtil.i(getClass(), "loadProtectKey " + iret);
		if(iret == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取随机数
	 *
	 * @param lenth
	 *            随机数长度
	 * @return 随机数的16进制字符串
	 */

	@JavascriptInterface
	public String getRandom(int lenth) {
		PosByteArray pb = spdev.getRandom(lenth);
		Log.d("AIDLPinpad", "获取随机数byte为：" + BCDHelper.bcdToString(pb.buffer, 0, pb.buffer.length));
		return BCDHelper.bcdToString(pb.buffer, 0, lenth);
	}

	@JavascriptInterface
	private byte[] mac(String data) throws Exception {

		if(data.length() % 2 != 0) {
			LogUtil.i(getClass(), "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
			data = data + '0';
		}
		LogUtil.i(getClass(), "传入计算mac的数据为 " + data);

		byte[] bufIn = BCDHelper.stringToBcd(data, data.length());
		return mac(bufIn);
	}

	@JavascriptInterface
	private byte[] mac(byte[] bufIn) throws Exception {
		byte[] result = null;
		// 计算校验数据分组数
		int block = (bufIn.length + 7) / 8;
		int offset = 0;
		byte[] temData = null;
		// 按8字节切分并进行异或运算
		for (int j = 0; j < block; j++) {
			temData = new byte[8];
			if (j != block - 1) {
				System.arraycopy(bufIn, offset, temData, 0, 8);
				offset += 8;
			} else {
				System.arraycopy(bufIn, offset, temData, 0, bufIn.length - offset);
			}
			if (j != 0) {
				result = PSAM.XOR(result, temData);
			} else {
				result = temData;
			}
		}
		// 校验运算结果
		System.out.println(("TM2--edate:" + PSAM.bytes2HexString(result)));
		byte[] dataResult = PSAM.bytes2HexString(PSAM.subByte(result, result.length - 8, result.length)).getBytes();
		System.out.println("TM2:" + PSAM.bytes2HexString(dataResult));
		String tm = PSAM.bytes2HexString(PSAM.subByte(dataResult, 0, 8));
		System.out.println("TM3:" + tm);
		// 左八字节加密运算
		String das = encryptData(3, tm);
		System.out.println("TM4--das:" + das);
		byte[] das_bile = PSAM.hexString2Bytes(das);
		System.out.println("TM4:" + PSAM.bytes2HexString(das_bile));
		// 结果与右八字节异或
		byte[] edate = PSAM.XOR(das_bile, PSAM.subByte(dataResult, 8, 16));
		dataResult = null;
		// 运算异或结果
		das = encryptData(3, PSAM.bytes2HexString(edate));
		System.out.println("TM5:" + das);
		return PSAM.subByte(das.getBytes(), 0, 8);

	}

	@JavascriptInterface
	private byte[] mac(String data ,int index) throws Exception {
		if(data.length() % 2 != 0) {
			LogUtil.i(getClass(), "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
			data = data + '0';
		}
		byte[] bufIn = BCDHelper.stringToBcd(data, data.length());
		return mac(bufIn,index);
	}

	@JavascriptInterface
	private byte[] mac(byte[] bufIn,int index) throws Exception {
		byte[] result = null;
		// 计算校验数据分组数
		int block = (bufIn.length + 7) / 8;
		int offset = 0;
		byte[] temData = null;
		// 按8字节切分并进行异或运算
		for (int j = 0; j < block; j++) {
			temData = new byte[8];
			if (j != block - 1) {
				System.arraycopy(bufIn, offset, temData, 0, 8);
				offset += 8;
			} else {
				System.arraycopy(bufIn, offset, temData, 0, bufIn.length - offset);
			}
			if (j != 0) {
				result = PSAM.XOR(result, temData);
			} else {
				result = temData;
			}
		}
		// 校验运算结果
		System.out.println(("TM2--edate:" + PSAM.bytes2HexString(result)));
		byte[] dataResult = PSAM.bytes2HexString(PSAM.subByte(result, result.length - 8, result.length)).getBytes();
		System.out.println("TM2:" + PSAM.bytes2HexString(dataResult));
		String tm = PSAM.bytes2HexString(PSAM.subByte(dataResult, 0, 8));
		System.out.println("TM3:" + tm);
		// 左八字节加密运算
		System.out.println("encryptDataByindex:" + "[index] = " + index + " [data] = " + tm);
		String das = encryptDataByindex(index,tm);
		System.out.println("TM4--das:" + das);
		byte[] das_bile = PSAM.hexString2Bytes(das);
		System.out.println("TM4:" + PSAM.bytes2HexString(das_bile));
		// 结果与右八字节异或
		byte[] edate = PSAM.XOR(das_bile, PSAM.subByte(dataResult, 8, 16));
		dataResult = null;
		// 运算异或结果
		das = encryptDataByindex(index,PSAM.bytes2HexString(edate));
		System.out.println("TM5:" + das);

		return PSAM.subByte(das.getBytes(), 0, 8);

	}



	private byte[] macSM4(String data, int index) throws Exception {
		if(data.length() % 2 != 0) {
			LogUtil.i(getClass(), "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
			data = data + '0';
		}
		byte[] bufIn = BCDHelper.stringToBcd(data, data.length());
		return macSM4(bufIn, index);
	}

	private byte[] macSM4(byte[] bufIn,int index) throws Exception {
		LogUtil.i(getClass(), "唯一标识计算数据bytes  " + BCDHelper.bcdToString(bufIn, 0, bufIn.length));

		byte[] result = null;
		// 计算校验数据分组数
		int block = (bufIn.length + 15) / 16;
		int offset = 0;
		byte[] temData = null;
		// 按16字节切分并进行异或运算
		for (int j = 0; j < block; j++) {
			temData = new byte[16];
			if (j != block - 1) {
				System.arraycopy(bufIn, offset, temData, 0, 16);
				offset += 16;
			} else {
				System.arraycopy(bufIn, offset, temData, 0, bufIn.length - offset);
			}
			if (j != 0) {
				result = PSAM.XOR(result, temData);
			} else {
				result = temData;
			}
		}
		// 校验运算结果
		System.out.println(("TM2--edate:" + PSAM.bytes2HexString(result)));
		byte[] dataResult = PSAM.bytes2HexString(PSAM.subByte(result, 0, 16)).getBytes();
		System.out.println("TM2:" + PSAM.bytes2HexString(dataResult));
		String tm = PSAM.bytes2HexString(PSAM.subByte(dataResult, 0, 16));
		System.out.println("TM3:" + tm);
		String das = encryptDataByindex(index,tm);
		System.out.println("TM4--das:" + das);
		byte[] das_bile = PSAM.hexString2Bytes(das);
		System.out.println("TM4:" + PSAM.bytes2HexString(das_bile));
		// 结果与右半部分异或
		byte[] edate = PSAM.XOR(das_bile, PSAM.subByte(dataResult, 16, 32));
		dataResult = null;
		das = encryptDataByindex(index,PSAM.bytes2HexString(edate));
		System.out.println("TM5:" + das);
		return PSAM.subByte(das.getBytes(), 0, 8);
	}


	@JavascriptInterface
	public void ClosePinpad() {
		mPosSecManager.PedCancelPinBlock();
	}

	/**
	 * 明文写入TDK密钥
	 *
	 * @param keyValue
	 *            密钥值
	 */
	@JavascriptInterface
	public boolean loadTDKeyWithoutEncrypt(byte[] keyValue) throws Exception {
		LogUtil.i(getClass(), "loadTDKeyWithoutEncrypt");
		validateW9110();
		if (null == keyValue) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("keyValue不可为null", "KeyValue cannot be null"));
		}
		// 明文密钥不写入日志，只记录长度
		LogUtil.i(getClass(),
				"loadTDKeyWithoutEncrypt[bufIn] length:" + keyValue.length);
		int iRet = spdev.PedWriteTDK(6, keyValue , keyValue.length);
		LogUtil.i(getClass(), "loadTDKey[iRet]:" + iRet);
		if (0 != iRet) {
			return false;
		}
		return true;
	}

	/**
	 * 计算mac
	 *
	 * @param data
	 *            16进制格式字符串
	 * @param mode
	 *            运算模式 0~3，3 为按密钥索引软件计算
	 * @param keyIndex1
	 *            密钥索引
	 */
	@JavascriptInterface
	public String calcMAC(String data, int mode, int keyIndex1) throws Exception {
		validateW9110();
		if (null == data) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("data不可为null", "Data cannot be null"));
		}
		if ((mode != 0) && (mode != 1) && (mode != 2)&&(mode != 3)) {
			throw new Exception(
					LanguageUtils.getInstanse().getLanguageString("MAC加密模式错误", "MAC encryption mode error"));
		}

		if (mode == 3) {
			try {
				byte[] bufOut = mac(data ,keyIndex1);
				return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		byte[] tmp = new byte[16];
		byte[] bufOut = new byte[8];

		byte[] ucinMac = new byte[data.length() / 2 + data.length() % 2];
		byte[] Temp = data.toString().getBytes(); // String的getBytes()方法得到byte数组
		byte[] binarystring = BCDASCII.fromASCIIToBCD(Temp, 0, Temp.length, false); // 将从String得到的数组转换为正确的二进制数组
		spdev.PedGetMac(keyIndex1, binarystring.length, binarystring, tmp, mode);
		System.arraycopy(tmp, 0, bufOut, 0, bufOut.length);
		LogUtil.i(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));

		return BCDHelper.bcdToString(bufOut, 0, bufOut.length);

	}

}
