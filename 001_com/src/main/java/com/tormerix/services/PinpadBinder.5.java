package com.tormerix.services;

import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private int MAXROWS = MAXINDEX / ONEROW;

	@JavascriptInterface
	public boolean loadMainKeyWithKcvNew(int index, String sValue, String checValue) {
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	validateW9110();

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	if (index < 0 || index > MAXROWS)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString("主密钥索引超限[1-" + MAXROWS + "]:" + index,
			"Master key index overlimit"+" [1-" + MAXROWS + "]:" + index));

	byte[] tmp_sValue, kcvbytes, bufchk, data;
	tmp_sValue = new byte[sValue.length() / 2 + sValue.length() % 2];
	kcvbytes = null;
	bufchk = null;
	if (checValue != null) {
	kcvbytes = BCDHelper.stringToBcd(checValue, checValue.length());
	// 先頭バイトはKCVの長さ
	bufchk = new byte[5];
	bufchk[0] = 0x04;
	System.arraycopy(kcvbytes, 0, bufchk, 1, 4);
	}
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);
	LogUtil.i(this.getClass(), "AIDL主密钥kcv为:" + checValue);
	if (kcvbytes != null) {
	LogUtil.i(this.getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvbytes, 0, kcvbytes.length));
	}

	    int iRet = spdev.PedWriteTMKByTlk(data, index, data.length, bufchk);
	    if (iRet != 0) {
	    LogUtil.i(this.getClass(), "载入主密钥失败");
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
	}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
	}
	} catch (Throwable thrown) {
		throw rethrow$(thrown);
	}
	}

	private boolean loadMainKeyWithKcvNew2(int index, String sValue, String checValue) {
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	if (index < 0 || index > MAXROWS)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("主密钥索引超限[1-" + MAXROWS + "]:" + index,
			"Master key index overlimit "+ "[1-" + MAXROWS + "]:" + index ));

	byte[] tmp_sValue, kcvbytes, bufchk, data;
	tmp_sValue = new byte[sValue.length() / 2 + sValue.length() % 2];
	kcvbytes = null;
	bufchk = null;
	if (checValue != null) {
	kcvbytes = BCDHelper.stringToBcd(checValue, checValue.length());
	bufchk = new byte[5];
	bufchk[0] = 0x04;
	System.arraycopy(kcvbytes, 0, bufchk, 1, 4);
	}
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);
	LogUtil.i(this.getClass(), "AIDL主密钥kcv为:" + checValue);
	if (kcvbytes != null) {
	LogUtil.i(this.getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvbytes, 0, kcvbytes.length));
	}

	    int iRet = spdev.PedWriteTMK(data, index, data.length, bufchk);
	    if (iRet != 0) {
	    LogUtil.i(this.getClass(), "载入主密钥失败");
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
	}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
}
	} catch (Throwable thrown) {
		throw rethrow$(thrown);
	}
	}

	//MainKeyの入れ替え
	@JavascriptInterface
	public boolean loadMainKeyNew(int index, String sValue) {
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	validateW9110();

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	byte[] data;
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);

	int iRet = spdev.PedWriteTMK(data, index, data.length);
	if (iRet != 0) {
	LogUtil.i(this.getClass(), "载入主密钥失败 " + iRet);
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
		}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
		}
	} catch (Throwable thrown) {
		throw rethrow$(thrown);
	}

	}

	//MACキーのロード -> loadMacKeyBytesNewを呼ぶ
	@JavascriptInterface
	public boolean loadMacKeyNew(int index, String sValue, String checValue) throws Exception {
	LogUtil.i(this.getClass(), "loadWorkKey");

	validateW9110();

	if (sValue == null)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

	if (sValue.length() % 2 > 0)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue长度不能被2整除",
			"The length of keyValue cannot be divisible by 2"));

	if (checValue != null)
		return loadMacKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()),
			BCDHelper.stringToBcd(checValue, checValue.length()));
		return loadMacKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()), null);

	}

	@JavascriptInterface
	public boolean loadPinKeyNew(int index, String sValue, String checValue) throws Exception {
	LogUtil.i(this.getClass(), "loadPinKey");

	validateW9110();

	if (sValue == null)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

	if (sValue.length() % 2 > 0)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue长度不能被2整除",
			"The length of keyValue cannot be divisible by 2"));

	if (checValue != null)
		return loadPinKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()),
			BCDHelper.stringToBcd(checValue, checValue.length()));
		return loadPinKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()), null);

	}

	@JavascriptInterface
	public boolean loadTDKeyNew(int index, String sValue, String checValue) throws Exception {
	LogUtil.i(this.getClass(), "loadEncKey");

	validateW9110();

	if (sValue == null)
	throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

	if (sValue.length() % 2 > 0)
	throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue长度不能被2整除",
			"The length of keyValue cannot be divisible by 2"));

	if (checValue != null)
	return loadTDKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()),
			BCDHelper.stringToBcd(checValue, checValue.length()));
	return loadTDKeyBytesNew(index, BCDHelper.stringToBcd(sValue, sValue.length()), null);

	}

	//Macキーロード
	@JavascriptInterface
	public boolean loadMacKeyBytesNew(int index, byte[] keyValue, byte[] checValue) throws Exception {
			LogUtil.i(this.getClass(), "loadMacKeyBytes");

			validateW9110();

			if (keyValue == null)
			throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

			int iRet = -1;
			byte[] bufchk;
			bufchk = new byte[5];
			if (null != checValue) {
			bufchk[0] = 0x04;
			System.arraycopy(checValue, 0, bufchk, 1, 4);

			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
			LogUtil.i(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
				iRet = spdev.PedWriteTAK(index, getKeyIndex(4, index), keyValue, keyValue.length, bufchk);
			}else{
			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
				iRet = spdev.PedWriteTAK(index, getKeyIndex(4, index), keyValue, keyValue.length, null);
			}
			LogUtil.i(this.getClass(), "loadWorkKey[iRet]:" + iRet);
			if (iRet != 0) {
			return false;
		}
			return true;
	}

	//Pinkeyロード
	@JavascriptInterface
	public boolean loadPinKeyBytesNew(int index, byte[] keyValue, byte[] checValue) throws Exception {
			LogUtil.i(this.getClass(), "loadPinKeyBytes");

			validateW9110();

			if (keyValue == null)
			throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

			int iRet = -1;
			byte[] bufchk;
			bufchk = new byte[5];
			if (null != checValue) {
			bufchk[0] = 0x04;
			System.arraycopy(checValue, 0, bufchk, 1, 4);

			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
			LogUtil.i(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
				iRet = spdev.PedWriteTPK(index, getKeyIndex(3, index), keyValue, keyValue.length, bufchk);
			}else{
			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
				iRet = spdev.PedWriteTPK(index, getKeyIndex(3, index), keyValue, keyValue.length, null);
			}
			LogUtil.i(this.getClass(), "loadPinKey[iRet]:" + iRet);
			if (iRet != 0) {
			return false;
		}
			return true;
	}

	//TDkeyロード
	@JavascriptInterface
	public boolean loadTDKeyBytesNew(int index, byte[] keyValue, byte[] checValue) throws Exception {
			LogUtil.i(this.getClass(), "loadTDKeyBytes");

			validateW9110();

			if (keyValue == null)
			throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
			"KeyValue cannot be null"));

			int iRet = -1;
			byte[] bufchk;
			bufchk = new byte[5];
			if (null != checValue) {
			bufchk[0] = 0x04;
			System.arraycopy(checValue, 0, bufchk, 1, 4);

			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
			LogUtil.i(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
				iRet = spdev.PedWriteTRK(index, getKeyIndex(6, index), keyValue, keyValue.length, bufchk);
			}else{
			LogUtil.i(this.getClass(), "loadWorkKey[bufIn] len:" + keyValue.length);
				iRet = spdev.PedWriteTRK(index, getKeyIndex(6, index), keyValue, keyValue.length, null);
			}
			LogUtil.i(this.getClass(), "loadTDKey[iRet]:" + iRet);
			if (iRet != 0) {
			return false;
		}
			return true;
	}

	//SM4対応

	//マスタキーのインポート(master key_id=0)
	@JavascriptInterface
	public boolean loadProtectKeySM4New(String sValue) throws Exception {
		LogUtil.i(this.getClass(), "loadProtectKeyNew");

		validateW9110();

		if (sValue == null)
				throw new Exception(LanguageUtils.getInstanse().getLanguageString ("keyValue不可为null",
						"KeyValue cannot be null"));

		byte[] data = BCDHelper.stringToBcd(sValue, sValue.length());

		int index = 0;//master key_id=0
		int keyType = 0;
		int keyLen = 1;
		int kcvLen  = 1 ;
		return LoadKeySM4(index, keyType, keyLen, kcvLen, data.length, data,0,null);
	}

	/******************************************M KEYLOAD SM4 対応******************************************/
	@JavascriptInterface
	public boolean loadMainKeyWithKcvSM4New(int index, String sValue, String checValue) {
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	validateW9110();

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	if (index < 0 || index > MAXROWS)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("主密钥索引超限[1-" + MAXROWS + "]:" + index,
			"Master key index overlimit" +" [1-" + MAXROWS + "]:" + index));

	byte[] tmp_sValue, kcvbytes, bufchk, data;
	tmp_sValue = new byte[sValue.length() / 2 + sValue.length() % 2];
	kcvbytes = null;
	bufchk = null;
	if (checValue != null) {
	kcvbytes = BCDHelper.stringToBcd(checValue, checValue.length());
	bufchk = new byte[5];
	bufchk[0] = 0x04;
	System.arraycopy(kcvbytes, 0, bufchk, 1, 4);
	}
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);
	LogUtil.i(this.getClass(), "AIDL主密钥kcv为:" + checValue);
	if (kcvbytes != null) {
	LogUtil.i(this.getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvbytes, 0, kcvbytes.length));
	}

		int iRet = spdev.PedWriteTMKSM4(data, index, data.length, bufchk);
		if (iRet != 0) {
		LogUtil.i(this.getClass(), "载入主密钥失败");
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
	}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
}
	} catch (Throwable thrown) {
		throw rethrow$(thrown);
	}
	}

	//KCV判定無しで鍵インジェクション
	@JavascriptInterface
	public boolean loadMainKeySM4New(int index, String sValue) {
	try {
	LogUtil.i(this.getClass(), "loadMainKeyNew");

	validateW9110();

	if (sValue == null)
		throw new Exception(LanguageUtils.getInstanse().getLanguageString ("key不可为null",
			"Key cannot be null"));

	byte[] tmp_sValue, data;
	tmp_sValue = new byte[sValue.length() / 2 + sValue.length() % 2];
	data = BCDHelper.stringToBcd(sValue, sValue.length());

	LogUtil.i(this.getClass(), "AIDL主密钥索引为:" + index);
	LogUtil.i(this.getClass(), "AIDL主密钥长度为:" + sValue.length());
	LogUtil.i(this.getClass(), "AIDL主密钥byte长度为:" + data.length);

		int iRet = spdev.PedWriteTMKSM4(data, index, data.length);
		if (iRet != 0) {
		LogUtil.i(this.getClass(), "载入主密钥失败");
		try {
			mPosSecManager.SysSetWriteKeyResult(2);
		} catch (Exception e) {
		}
		return false;
	}else {
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		return true;
		}
	} catch (Throwable thrown) {
		throw rethrow$(thrown);
	}
	}


	//loadMacKeyのSM4対応
	@JavascriptInterface
	public boolean loadMacKeySM4New(int index, String sValue, String checValue) throws Exception {
	LogUtil.i(this.getClass(), "loadWorkKey");

	validateW9110();

	validateNull(sValue, "keyValue");

	if (sValue.length() % 2 > 0)
		throw new Exception (LanguageUtils.getInstanse().getLanguageString ("keyValue不能被2整除",
			"KeyValue cannot be divisible by 2"));

	if (checValue != null)
		return loadMacKeyBytesSM4New(index, BCDHelper.stringToBcd(sValue, sValue.length()),
			BCDHelper.stringToBcd(checValue, checValue.length()));
		return loadMacKeyBytesSM4New(index, BCDHelper.stringToBcd(sValue, sValue.length()), null);

	}

}
