/*
 * Loads EMV terminal parameters into the kernel returned by PosEmvCoreManager.getDefault. The
 * static kernel handle is set only in getInstance, so getInstance must run before any instance
 * method. LoadAIDParam and LoadCAPKParam walk a TLV buffer through AppUtil.TLVParse, fill one
 * PosEmvAppList or PosEmvCapk record from the tags they recognise, set an init flag in
 * GlobalTransData and pass the record to the kernel. writeAid and writeCapk turn the hex strings
 * in CUPParam into bytes and feed them to those loaders. LoadBINParam adds exception-file entries,
 * and the delete methods clear kernel tables.
 */
package com.tormerix.utils;

import com.tormerix.log.LogUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import java.math.BigInteger;

/**
 * 终端参数加载类
 *
 */
public class LoadParamManage {

	/**
	 * Singleton created on the first getInstance call and then reused.
	 */
	private static LoadParamManage loadParam = null;

	/**
	 * Shared by every instance method, which calls it directly; it stays null until getInstance
	 * has run.
	 */
	private static PosEmvCoreManager mPosEmv = null;

	public static LoadParamManage getInstance() {
		if (loadParam == null) {
			loadParam = new LoadParamManage();
		}
		// EmvEnvInit runs only the first time, when the handle is fetched, and not on later
		// getInstance calls.
		if (mPosEmv == null) {
			mPosEmv = PosEmvCoreManager.getDefault();
			mPosEmv.EmvEnvInit();
		}
		return loadParam;
	}

	/**
	 * 加载aid参数
	 *
	 * @param buffer
	 * @param length
	 * @return
	 * @retval -1 数据不完整
	 * @retval 其他 EMV内核添加应用的返回值
	 */
	public int LoadAIDParam(byte []buffer,int length){
		LogUtil.i(this.getClass(),"AID[" + length+"]" + BCDHelper.hex2DebugHexString(buffer,length));
		PosEmvAppList app = new PosEmvAppList();
		short[] retTagInfo;
		int totalByte = length;
		int i = 0;
		int ret = -1;
		// Each pass reads one TLV starting at i, and TLVParse returns {tag, value offset, value
		// length}. If it reports offset 3 and length 7, the value is buffer[3..9] and the next tag
		// starts at 10.
		while (i < totalByte) {
			LogUtil.i(this.getClass(),"TLVParse start i="+i+"");
			retTagInfo = AppUtil.TLVParse(buffer, i);
			if (retTagInfo != null && (retTagInfo.length == 3)) {
				LogUtil.i(this.getClass(),"tagInfo.length="+retTagInfo.length+"");
				// The bound check uses the array size, while the loop stops at length; a value
				// that runs past the array aborts with -1 before anything is copied.
				if (buffer.length < retTagInfo[1] + retTagInfo[2]) {
					return -1;
				}
			} else {
				// A null or wrongly sized parse result aborts the whole load, and no application
				// reaches the kernel.
				return -1;
			}
			int offset = retTagInfo[1];
			int len = retTagInfo[2];
			LogUtil.i(this.getClass(),"TLVParse tagInfo[0]="+StringUtil.toHexString(AppUtil.shortToByte2(retTagInfo[0]),false)
					+" tagInfo[1]="+retTagInfo[1]+" tagInfo[2]="+retTagInfo[2]);
			byte[] callBackDataOut = new byte[len];
			System.arraycopy(buffer, offset, callBackDataOut, 0, len);
			LogUtil.i(this.getClass(),"TLVParse buffer["+StringUtil.toHexString(callBackDataOut)+"]");
			// Tags are compared as signed shorts, which is why the literals are cast (0x9F06 is
			// above Short.MAX_VALUE). Tags not listed are skipped by the default case.
			switch (retTagInfo[0]) {
				// ////终端应用索引数据Term_APP///////
				case (short) 0x9F06: // 应用标识（AID)（终端）
					// The target array has a fixed size, so a longer value makes arraycopy throw
					// IndexOutOfBoundsException.
					System.arraycopy(callBackDataOut, 0, app.AID, 0, callBackDataOut.length);
					app.AidLen = (byte) callBackDataOut.length;
					break;
				case (short) 0x9F08: // 应用版本号（终端）
				case (short) 0x9F09: // 应用版本号（终端）
					System.arraycopy(callBackDataOut, 0, app.Version, 0, callBackDataOut.length);
					break;
				case (short) 0x9F1B: // 最低限额（终端）
					// BigInteger reads the bytes as big-endian two's complement: 00 00 27 10 gives
					// 10000, and a set top bit gives a negative limit.
					app.FloorLimit = new BigInteger(callBackDataOut).intValue();
					break;
				case (short) 0x9F7B:
					// The value is BCD digits, so 00 00 00 10 00 00 becomes "000000100000" and
					// then 100000. Any value above Integer.MAX_VALUE is clamped before the cast.
					// The three EC flags are set whatever the value is.
					String st = BCDHelper.bcdToString(callBackDataOut, 0, callBackDataOut.length);
					app.ucECTSIFlg = 1;
					app.ucECTSIVal = 1;
					app.ucECTTLFlg = 1;
					long tempsum = Long.parseLong(st, 10);
					if (tempsum > Integer.MAX_VALUE) {
						tempsum = Integer.MAX_VALUE;
					}
					app.ulECTTLVal = (int) tempsum;
					LogUtil.i(this.getClass(),"[0x9F7B]" + app.ulECTTLVal);
					break;
				case (short) 0xDF01: // 选择标识（终端）
					app.SelFlag = callBackDataOut[0];
					break;
				case (short) 0xDF11: // 缺省TAC(终端）
					System.arraycopy(callBackDataOut, 0, app.TACDefault, 0, callBackDataOut.length);
					break;
				case (short) 0xDF12: // 联机TAC(终端）
					System.arraycopy(callBackDataOut, 0, app.TACOnline, 0, callBackDataOut.length);
					break;
				case (short) 0xDF13: // 拒绝TAC(终端）
					System.arraycopy(callBackDataOut, 0, app.TACDenial, 0, callBackDataOut.length);
					break;
				case (short) 0xDF14: // 缺省DDOL(终端）
					System.arraycopy(callBackDataOut, 0, app.dDOL, 0, callBackDataOut.length);
					break;
				case (short) 0xDF15: // 阈值(终端）
					app.Threshold = new BigInteger(callBackDataOut).intValue();
					break;
				case (short) 0xDF16: // 最大目标百分比（终端）
					// The BCD digits are parsed as a decimal byte: 0x50 gives "50" and then 50.
					// Values above 127 make parseByte throw NumberFormatException.
					app.MaxTargetPer = Byte.parseByte(BCDHelper.bcdToString(callBackDataOut, 0, callBackDataOut.length),
							10);
					break;
				case (short) 0xDF17: // 目标百分比（终端）
					app.TargetPer = Byte.parseByte(BCDHelper.bcdToString(callBackDataOut, 0, callBackDataOut.length), 10);
					break;
				case (short) 0xDF19: // 非接触读写器脱机交易限额(D19)【必备】 bcd
					// Each of the three contactless limit tags sets its "exist" flag and then
					// converts BCD to an int clamped at Integer.MAX_VALUE, just as 9F7B does.
					app.IfContactlessOfflineTransMoneyLimitExist = (byte) 0x01;
					String temp = BCDHelper.bcdToString(callBackDataOut, 0, callBackDataOut.length);
					long tempsum1 = Long.parseLong(temp, 10);
					if (tempsum1 > Integer.MAX_VALUE) {
						tempsum1 = Integer.MAX_VALUE;
					}
					app.ContactlessOfflineTransMoneyLimit = (int) tempsum1;
					LogUtil.i(this.getClass(),"[0xDF19]" + app.ContactlessOfflineTransMoneyLimit);
					break;
				case (short) 0xDF20:// 非接触读写器交易限额(D20)
					app.IfContactlessTransMoneyLimitExist = (byte) 0x01;
					String temp2 = BCDHelper.bcdToString(callBackDataOut, 0, callBackDataOut.length);
					long tempsum2 = Long.parseLong(temp2, 10);
					if (tempsum2 > Integer.MAX_VALUE) {
						tempsum2 = Integer.MAX_VALUE;
					}
					app.ContactlessTransMoneyLimit = (int) tempsum2;
					LogUtil.i(this.getClass(),"[0xDF20]" + app.ContactlessTransMoneyLimit);
					break;
				case (short) 0xDF21:// 持卡人验证限额(D21)【必备】 bcd
					app.IfTermDoCvmMoneyLimitExist = (byte) 0x01;
					String temp3 = BCDHelper.bcdToString(callBackDataOut, 0, callBackDataOut.length);
					long tempsum3 = Long.parseLong(temp3, 10);
					if (tempsum3 > Integer.MAX_VALUE) {
						tempsum3 = Integer.MAX_VALUE;
					}
					app.TermDoCvmMoneyLimit = (int) tempsum3;
					LogUtil.i(this.getClass(),"[0xDF21]" + app.TermDoCvmMoneyLimit);
					break;
				case (short) 0xDF18: // 联机PIN支持能力（终端)【必备】
					app.OnlinePinSpt = callBackDataOut[0];
					break;
				default:
					break;
			}
			// Moves to the byte just after this value, so the tags must follow each other with no
			// gaps.
			i = retTagInfo[1] + retTagInfo[2];
			LogUtil.i(this.getClass(),"TLVParse end i="+i+"");
		}
		LogUtil.e(this.getClass(),"save aidParam");
		// These fixed values are set after parsing, because no tag in the buffer fills these
		// fields.
		app.RandTransSel = 0x01;// 随机选择【必备】
		app.VelocityCheck = 0x01;// 限制检查【必备】
		app.FloorLimitCheck = 0x01;// 终端是否需进行终端最低限额检查【必备】
		app.TermLeastTransLimit = 10000;// 终端最小交易限额【必备】
		// The flag is set before the kernel call, so it is true even when EmvAddTermSptApp reports
		// an error.
		GlobalTransData.getInstance().setAidInit(true);
		ret = mPosEmv.EmvAddTermSptApp(app);
		return ret;
	}
	/**
	 * 加载公钥参数(包括了CA公钥存入到EMV内核)
	 *
	 * @param buffer
	 * @param length
	 * @return -1— 数据不完整或公钥模长超过限制；
	 * @return 其他— EMV内核添加公钥的返回值
	 */

	public int LoadCAPKParam(byte []buffer,int length) {
		LogUtil.i(this.getClass(),"CAPK[" + length+"]"+ BCDHelper.hex2DebugHexString(buffer,length));
		short[] retTagInfo;
		int totalByte = length;
		int i = 0;
		byte[] callBackDataOut = null;
		PosEmvCapk capk;
		capk = new PosEmvCapk();
		PosEmvCapk capk2 = new PosEmvCapk();
		while (i < totalByte) {
			int len, offset;
			retTagInfo = AppUtil.TLVParse(buffer, i);
			if (retTagInfo != null && (retTagInfo.length == 3)) {
				LogUtil.i(this.getClass(),"tagInfo.length="+retTagInfo.length+"");
				// Applies the same TLV walk and abort rules as LoadAIDParam, but fills a
				// PosEmvCapk.
				if (buffer.length < retTagInfo[1] + retTagInfo[2])
				{
					return -1;
				}
			} else {
				return -1;
			}
			offset = retTagInfo[1];
			len = retTagInfo[2];
			LogUtil.i(this.getClass(),"TLVParse tagInfo[0]="+StringUtil.toHexString(AppUtil.shortToByte2(retTagInfo[0]),false)
					+" tagInfo[1]="+retTagInfo[1]+" tagInfo[2]="+retTagInfo[2]);
			callBackDataOut = new byte[len];
			System.arraycopy(buffer, offset, callBackDataOut, 0, len);
			LogUtil.i(this.getClass(),"TLVParse buffer["+StringUtil.toHexString(callBackDataOut)+"]");

			switch (retTagInfo[0]) {
				// /////公钥参数 CAPK/////////////////
				case (short) 0x9F06: // 公钥RID
					System.arraycopy(callBackDataOut, 0, capk.RID, 0, callBackDataOut.length);
					break;
				case (short) 0x9F22: // 认证中心公钥索引(9F22)【必备】
					capk.KeyID = callBackDataOut[0];
					break;
				case (short) 0xDF02: // 公钥模长(DF02)【必备】
					// A modulus longer than 248 bytes is rejected with -1 before the copy, and the
					// key is never added.
					if (callBackDataOut.length > 248)
						return -1;
					capk.ModulLen = callBackDataOut.length;
					System.arraycopy(callBackDataOut, 0, capk.Modul, 0, callBackDataOut.length);
					break;
				case (short) 0xDF03:// 哈希校验值(DF03)【必备】
					System.arraycopy(callBackDataOut, 0, capk.CheckSum, 0, callBackDataOut.length);
					break;
				case (short) 0xDF04:// 指数值(DF04)【必备】
					capk.ExponentLen = callBackDataOut.length;
					System.arraycopy(callBackDataOut, 0, capk.Exponent, 0, callBackDataOut.length);
					break;
				case (short) 0xDF05:// 有效期(DF05)
					// An 8-byte value skips its first two ASCII characters and packs the last six
					// into three BCD bytes, two digits per byte. A 4-byte value drops its first
					// byte and copies the other three. Any other length leaves ExpDate unchanged.
					if (retTagInfo[2] == 8) {
						byte[] ExpDateAscii = new byte[6];
						System.arraycopy(callBackDataOut, 2, ExpDateAscii, 0, 6);
						byte[] time = new byte[3];
						time = BCDASCII.fromASCIIToBCD(ExpDateAscii, 0, 6, false);
						System.arraycopy(time, 0, capk.ExpDate, 0, time.length);
					} else if (retTagInfo[2] == 4) {
						byte[] time = new byte[3];
						System.arraycopy(callBackDataOut, 1, time, 0, 3);
						System.arraycopy(time, 0, capk.ExpDate, 0, time.length);
					}
					break;
				case (short) 0xDF06: // 哈希算法标识（DF06)
					capk.HashInd = callBackDataOut[0];
					break;
				case (short) 0xDF07: // 签名算法标识（DF07)
					capk.ArithInd = callBackDataOut[0];
					break;
				default:
					break;
			}
			i = retTagInfo[1] + retTagInfo[2];
			LogUtil.i(this.getClass(),"TLVParse end i="+i+"");
		}
		// Set before EmvAddCapk, whatever that call returns.
		GlobalTransData.getInstance().setCapkInit(true);
		return mPosEmv.EmvAddCapk(capk);
	}
	/**
	 * Each entry is a two-character ASCII decimal length followed by that many ASCII hex digits,
	 * and each becomes one 12-byte exception-file record. A true flag first clears all existing
	 * entries. The method always returns 0.
	 */
	public int LoadBINParam(byte []buffer,int length,boolean flag){
		if (flag) {
			mPosEmv.EmvDelAllExceptionFile();
		}
		byte []bin_param,len_buffer,bin_buffer;
		int i=0,index = 0;
		while(i < length){
			//先获取2字符的bin长度
			len_buffer = new byte[2];
			System.arraycopy(buffer,i,len_buffer,0,2);
			// The prefix "06" gives bin_len 6; a non-digit prefix makes parseInt throw
			// NumberFormatException.
			int bin_len = Integer.parseInt(new String(len_buffer,0,2));
			//获取实际的bin长度
			bin_buffer = new byte[bin_len];
			i+=2;
			System.arraycopy(buffer,i,bin_buffer,0,bin_len);
			LogUtil.i(this.getClass(),"binlen: " +BCDHelper.hex2DebugHexString(len_buffer,2));
			LogUtil.i(this.getClass(),"BIN[" + bin_len + "]" + BCDHelper.hex2DebugHexString(bin_buffer,bin_len));
			i+=bin_len;
			//组包
			bin_param = new byte[12];
			// An odd digit count is rounded down to even, so 7 characters give 6 digits and 3
			// bytes. More than 22 digits would not fit the 11 data bytes of the record.
			bin_buffer = BCDHelper.stringToBcd(new String(bin_buffer), bin_buffer.length/2*2);
			System.arraycopy(bin_buffer,0,bin_param,0,bin_buffer.length);
			// The last byte of the record holds the number of packed bytes, bin_len/2.
			bin_param[11] = (byte) (bin_len/2);
			mPosEmv.EmvAddExceptionFile(bin_param);
			LogUtil.i(this.getClass(),"index = " + i);
			index ++;
		}
		return 0;
	}
	public void DelExceptionFile(){
		mPosEmv.EmvDelAllExceptionFile();
	}
	public int DeleteAllTerParamFile(){
		// Every CAPK is deleted first, but only the result of deleting the applications is
		// returned.
		mPosEmv.EmvDelAllCapk();
		return mPosEmv.EmvDelAllTermSptApp();
	}

	public void writeAid(){
		LogUtil.i(this.getClass(),"writeAid() >> ");
		int ret = 0, len = 0;
		LoadParamManage loadpar = LoadParamManage.getInstance();
		byte []aid = null;
		for (int i = 0; i < CUPParam.aid_data.length; i++) {
			String temp = CUPParam.aid_data[i];
			// Byte count is the number of characters divided by two, rounded up: 5 hex characters
			// need 3 bytes.
			len = temp.length() / 2 + temp.length() % 2;
			aid = new byte[len];
			BCDASCII.fromASCIIToBCD(temp.getBytes(), 0,
					temp.length(), aid, 0, false);
			LogUtil.i(this.getClass(),"AID["+i+"]" + BCDASCII.bytesToHexString(aid, len)
			);
			ret = loadpar.LoadAIDParam(aid, len);
		}
		LogUtil.i(this.getClass()," END writeAid() %%%%%");
	}
	public void  writeCapk(){
		LogUtil.i(this.getClass(),"writeCapk() >> ");
		int ret = 0,len = 0;
		LoadParamManage loadpar = LoadParamManage.getInstance();

		byte [] ca = null ;
		for(int i = 0; i < CUPParam.ca_data.length;i++){
			String temp = CUPParam.ca_data[i];
			// Uses the same rounding as writeAid. Each CUPParam.ca_data entry is loaded as its own
			// key, one after another.
			len = temp.length() / 2+temp.length() % 2;
			ca = new byte[len];
			BCDASCII.fromASCIIToBCD(
					temp.getBytes(),
					0,
					temp.length(),
					ca,0,false);
			LogUtil.i(this.getClass(),"CAPK["+i+"]"+ BCDASCII.bytesToHexString(ca, len));
			ret = loadpar.LoadCAPKParam(ca,len);
		}
		LogUtil.i(this.getClass()," END writeCapk() %%%%%");
	}
	public void DeleteAid(String aid){
		LogUtil.i(this.getClass()," DeleteAid "+aid);
		byte [] aid_bytes = BCDHelper.stringToBcd(aid, aid.length());
		mPosEmv.EmvDelTermSptApp(aid_bytes, aid_bytes.length);
	}
	public void DeleteCapk(byte index,String rid)
	{
		LogUtil.i(this.getClass()," DeleteCapk "+index);
		LogUtil.i(this.getClass()," DeleteCapk "+rid);
		byte [] rid_bytes = BCDHelper.stringToBcd(rid, rid.length());
		mPosEmv.EmvDelCapk(index, rid_bytes);
	}
}
