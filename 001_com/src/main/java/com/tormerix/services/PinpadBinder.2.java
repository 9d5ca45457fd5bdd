package com.tormerix.services;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

/**
 * realize JavaScriptInterface for pinpad
 */
public class PinpadBinder extends BaseService {
	private OnPinInputListener pinpad_listener = null;
	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private GlobalTransData mPosApp = GlobalTransData.getInstance();
	private PinEventListener pinEventListener = new PinEventListener() ;

	private int keyBoardMode = 1;//0为乱序,1为正序
	private byte[] randomKeys = null;
	private int SpButtonNum = 0;
	private boolean ListenerLock = false;
	private boolean isDukptKey = false;

	/**
	 * inputOnlinePin()
	 * 在线输入密码
	 * @param pan 卡号
	 *
	 * @param pinLen 允许输入的密码长度列表
	 */
	@JavascriptInterface
	public void inputOnlinePin(String pan, byte[] pinLen ) {
		LogUtil.i(getClass(),"进入"+"inputOnlinePin");
		LogUtil.i(getClass(),"panBlock为 " + pan);
		validateW9110();
		ListenerLock = false;
		isDukptKey = false;
		String sTmp0 = "";

		//注册监听
		AppUtil.TransStart();
		mPosSecManager.registerListener(pinEventListener);
		//计数归零
		SpButtonNum = 0;

		for (int i = 0; i < pinLen.length; i++) {
			sTmp0 += pinLen[i];
			if (i < pinLen.length - 1) {
				sTmp0 += ',';
			}
		}
		LogUtil.i(getClass(),"设置长度为 " + sTmp0);
		LogUtil.i(getClass(),"设置卡号为 " + mPosApp.mCurrTran.getCardNumber());

		String sTmpPan = pan;
		if (sTmpPan == null) {
			sTmpPan = "0000000000000000";
		}else if (sTmpPan.length() < 13) {
			String sNumFormat = String.format("%%0%dd", 16 - sTmpPan.length());
			String sNumZero = String.format(sNumFormat, 0);
			sTmpPan = sNumZero + sTmpPan;
		}
		//截取
		String panStr = sTmpPan.substring(sTmpPan.length() - 13,
				sTmpPan.length() - 1);
		byte[] panBlock = new byte[24];
		int zeroLen = 0;
		zeroLen = 16 - panStr.length();
		for (int j = 0; j < zeroLen; j++) {
			panStr = '0' + panStr;
		}

		//pan + tag
		System.arraycopy(panStr.getBytes(), 0, panBlock, 0, 16);
		System.arraycopy(new byte[8], 0, panBlock, 16, 8);

		int iRet = mPosSecManager.PedGetPinBlock(1, 1, 0, 60000, panBlock, sTmp0);
		LogUtil.i(getClass(),"setPinLengthLimit iRet = " + iRet);
	}

	/**
	 * 输入脱机密码
	 *
	 * @param pinlimitLen 允许输入的密码长度列表
	 * @param timeout 超时时间
	 */

	@JavascriptInterface
	public void inputOfflinePin(byte[] pinlimitLen, int timeout) {
		String strpinlimite = "";
		mPosSecManager.registerListener(pinEventListener);
		ListenerLock = false;
		isDukptKey = false;
		for (int i = 0; i < pinlimitLen.length; i++) {
			strpinlimite += pinlimitLen[i];
			if (i < pinlimitLen.length - 1) {
				strpinlimite += ',';
			}
		}
		LogUtil.i(getClass(),"设置长度为  " + strpinlimite);
		LogUtil.i(getClass(),"卡槽为  " + "1");
		LogUtil.i(getClass(),"timeout " + timeout);
		int iRet;
		if (timeout < 0) {//超时无效时使用默认值
			iRet = mPosSecManager.PedVerifyPlainPin(0, 0,
					300 * 1000, strpinlimite);
		} else {
			iRet = mPosSecManager.PedVerifyPlainPin(0, 0,
					timeout > 1000 ? timeout : timeout * 1000, strpinlimite);
		}
		LogUtil.i(getClass(),"PedVerifyPlainPin iRet = " + iRet);
	}

	/**
	 * format()
	 *
	 * @return boolean 初始化是否成功, true 成功, false 失败
	 */
	@JavascriptInterface
	public boolean format() {
		int iRet = spdev.PedErase();
		if (KeyTools.GetKeyString(1, 16) != null) {
			try {
				validateSdkVersion("2.1.26_20170608");
				mPosSecManager.PedSetWriteKeyResult(1, 0);
			} catch (Exception e) {
			}
		}
		try {
			// 删除所有的生成文件
			KeyTools.deleteAllPersistFiles();
		} catch (Exception e) {

		}
		if (iRet == 0) {
			LogUtil.i(getClass(),"format() sucess");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * loadKey(String key)
	 *
	 * @param key 导入密钥(十六进制字符串)
	 * @return boolean 导入密钥是否成功, true成功, false失败
	 */
	@JavascriptInterface
	private boolean loadKey(String key) {
		validateW9110();
		int iRet = 0;
		String strTmp = key;
		int headLen = 0;
		byte[] bufIn;
		if(key.length()<55){
			return false;
		}
		LogUtil.i(getClass(),"需要载入的密钥数据长度为 :" + key.length());
		while (headLen < key.length()) {
			String strData="" ;
			String strChk ="";
			StringBuilder stringBuilder=new StringBuilder();
			stringBuilder.append(key.substring(4 + headLen, 4 + headLen + 32));
			strData=stringBuilder.toString();

			StringBuilder stringBuilderchk=new StringBuilder();
			stringBuilderchk.append(key.substring(38 + headLen, 38 + headLen + 16));
			strChk=stringBuilderchk.toString();
			bufIn=BCDHelper.stringToBcd(strData,strData.length());
			byte[] bufChk=BCDHelper.stringToBcd(strChk,strChk.length());
			LogUtil.i(getClass(),"strData length :" +strData.length());
			LogUtil.i(getClass(),"strChk :" +strChk);
			if (strTmp.startsWith("97")) {
				LogUtil.i(getClass()," 准备载入97密钥");
				iRet = spdev.PedWriteTRK(1, bufIn, 16, bufChk);
				LogUtil.i(getClass()," iRet97>>>>>>>>>"+iRet);
			}
			if (strTmp.startsWith("98")) {
				LogUtil.i(getClass()," 准备载入98密钥");
				iRet = spdev.PedWriteTPK(1, bufIn, 16, bufChk);
				LogUtil.i(getClass(),"iRet98>>>>>>>>>"+iRet);
			}
			if (strTmp.startsWith("99")) {
				LogUtil.i(getClass()," 准备载入99密钥");
				iRet = spdev.PedWriteTAK(1, bufIn, 16, bufChk);
				LogUtil.i(getClass(),"iRet99>>>>>>>>>"+iRet);
			}
			if (iRet != 0) {
				return false;
			}
			headLen += 54;
			strTmp = key.substring(headLen, key.length());
		}
		return true;
	}
	//密钥区设置接口
	@JavascriptInterface
	public void setPinpadLayout(byte[] keyLayout) {
		try {
			int iRet = 0;
			byte[] keyLayoutAct = null;
			byte[] tmpLayout = null;

			if (SpButtonNum == 0) {
				if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) { //低版本SP只支持96字节布局
					tmpLayout = new byte[96];
					if (keyLayout.length == 96) {
						keyLayoutAct = tmpLayout;
					} else {
						throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
					}
				} else {                                                    //其他版本支持96或104字节布局
					tmpLayout = new byte[104];
					if (keyLayout.length == 96 || keyLayout.length == 104) {
						keyLayoutAct = tmpLayout;
					} else {
						throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
					}
				}

			} else if (SpButtonNum == 12) {
				tmpLayout = new byte[96];
				if (keyLayout.length == 96) {
					keyLayoutAct = tmpLayout;
				} else {
					throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
				}
			} else if (SpButtonNum == 13) {
				tmpLayout = new byte[104];
				if (keyLayout.length == 96 || keyLayout.length == 104) {
					keyLayoutAct = tmpLayout;
				} else {
					throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
				}
			} else {
				if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) { //低版本SP只支持96字节布局
					tmpLayout = new byte[96];
					if (keyLayout.length == 96) {
						keyLayoutAct = tmpLayout;
					} else {
						throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
					}
				} else {                                                    //其他版本支持96或104字节布局
					tmpLayout = new byte[104];
					if (keyLayout.length == 96 || keyLayout.length == 104) {
						keyLayoutAct = tmpLayout;
					} else {
						throw new Exception(LanguageUtils.getInstanse().getLanguageString("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
					}
				}
			}  //将下送的数组拷进实际使用的数组
			System.arraycopy(keyLayout, 0, keyLayoutAct, 0, keyLayout.length);
			//乱序按键
			if (keyBoardMode == 0) {
				byte[] sTmp = new byte[keyLayoutAct.length];
				switchFixToRandomBytes(sTmp, keyLayoutAct, randomKeys);
				LogUtil.i(getClass(),"inputOnlinePin:转换完成的乱序按键位置为 = " + BCDHelper.hex2DebugHexString(sTmp, sTmp.length));
				iRet = mPosSecManager.PedSetKeyLayout(sTmp, 0);
			} else {
				iRet = mPosSecManager.PedSetKeyLayout(keyLayoutAct, 0);
			}
			LogUtil.i(getClass(),"inputOnlinePin:PedSetKeyLayout iret = " + iRet);
		} catch (Throwable thrown) {
			//受检异常不经声明直接抛出
			throw rethrow$(thrown);
		}
	}
	//转换数据,从固定变成乱序
	@JavascriptInterface
	private void switchFixToRandomBytes(byte[] dest, byte[] src,
			byte[] random) {
		int pos = 0;
		LogUtil.i(getClass(),"switchFixToRandomBytes");
		LogUtil.i(getClass(),"random>>>" + BCDHelper.hex2DebugHexString(random, random.length));
		System.arraycopy(src, 0, dest, 0, src.length);
		LogUtil.i(getClass(),"step1>>>" + BCDHelper.hex2DebugHexString(dest, dest.length));
		for (int i = 0; i < random.length; i++) {  //取随机数第一位，拿出对应的键值第一位
			if (i == 9) {//第9位保持不变
				continue;
			}else if (i > 10) {//第10位以后保持不变
				continue;
			}else{
				LogUtil.i(getClass(),"i = " + i + " random[i] = " + random[i]);
				if (random[i] - '0' != 0 ){  //0不在低3个字节数组中,单独列出
					pos = (random[i] - '0' - 1) * 8;
				}
				else{
					pos = (10 - 1)* 8;
				}

				LogUtil.i(getClass(),"pos = " + (random[i] - '0' - 1)* 8);
				System.arraycopy(src, pos, dest, 8 * i, 8);
			}
		}
	}
	//PIN监听类
	private class PinEventListener implements PosSecurityManager.EventListener{

		@Override
		public void onPedVerifyPin(PosSecurityManager posSecManager, int ret,
								   byte[] data) {

		}
		/**
		 * 返回成功加了一个字节长度
		 */
		@Override
		public void onPedPinBlockRet(PosSecurityManager posSecManager,int ret, byte[] pinBlock) {
			LogUtil.i(getClass(),"onPedPinBlockRet: length = " + pinBlock.length);
			if (!isDukptKey) {
				byte PinLen = pinBlock[0] ;
				byte [] pinData = new byte[PinLen] ;
				System.arraycopy(pinBlock, 1, pinData, 0, PinLen);
				int iRet =0 ;
				PbocAppActivity .mPosEmv.EmvSetOnlinePinResult(iRet);
				mPosApp.mSendField[52].isSet = true;
				mPosApp.mSendField[52].content = new byte[pinData.length];
				System.arraycopy(pinData, 0, mPosApp.mSendField[52].content, 0, pinData.length);
				mPosApp.mSendField[52].contentLen = PinLen;
				String hex_pinData = BCDHelper.bcdToString(mPosApp.mSendField[52].content, 0,PinLen);
				try {
					mPosSecManager.unregisterListener(pinEventListener) ;
					AppUtil.TransEnd();
					PinBeepStart();
					pinpad_listener.onConfirm(hex_pinData.getBytes(), false);
				} catch (RemoteException e) {
					e.printStackTrace();
					mPosSecManager.unregisterListener(pinEventListener) ;
					AppUtil.TransEnd();
				}
			}else{
				try {
					mPosSecManager.unregisterListener(pinEventListener) ;
					AppUtil.TransEnd();
					PinBeepStart();
					pinpad_listener.onConfirm(pinBlock, false);
				} catch (RemoteException e) {
					e.printStackTrace();
					mPosSecManager.unregisterListener(pinEventListener) ;
					AppUtil.TransEnd();
				}
			}
		}

		@Override
		public void onKeyboardShow(PosSecurityManager posSecManager, byte[] data, int timeout) {
			LogUtil.i(getClass(),"onKeyboardShow: length = " + data.length + " data = " + BCDHelper.hex2DebugHexString(data, data.length));
			LogUtil.i(getClass(),"onKeyboardShow: timeout = " + timeout);
			if(!ListenerLock){
				ListenerLock = true;
				try {
					SpButtonNum = data.length;
					if (keyBoardMode == 0) {//乱序
						randomKeys = new byte[data.length];//完整的乱序数组
						byte[] order = new byte[data.length];//正常排序的数组
						System.arraycopy(data, 0, randomKeys, 0, data.length);
						System.arraycopy(data, 0, order, 0, data.length);
						order[0]='1';
						order[1]='2';
						order[2]='3';
						order[3]='4';
						order[4]='5';
						order[5]='6';
						order[6]='7';
						order[7]='8';
						order[8]='9';
						order[10]='0';
						LogUtil.i(getClass(),"onKeyboardShow: 乱序按键 " + BCDHelper.hex2DebugHexString(randomKeys , randomKeys.length));
						LogUtil.i(getClass(),"onKeyboardShow: 顺序按键" + BCDHelper.hex2DebugHexString(order , order.length));
						pinpad_listener.onPinpadShow(order);
					} else {//顺序
						pinpad_listener.onPinpadShow(data);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onKeyboardInput(PosSecurityManager posSecManager,
									int keyValue) {
			LogUtil.i(getClass(),"onKeyboardInput:" + keyValue);
			if (keyValue<0||keyValue>36) {
				return ;
			}
			try {
				PinBeepStart();
				pinpad_listener.onInput(keyValue, 0);

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onInfo(PosSecurityManager posSecManager, int info,
						   int detail) {
			LogUtil.i(getClass(),"onKeyboardonInfo:" + info + " " + detail);
		}

		@Override
		public void onError(PosSecurityManager posSecManager, int errorType, int errorCode) {
			LogUtil.i(getClass(),"onError:" + errorType + " " + errorCode);
			try {
				if (errorType == 131) {
					mPosSecManager.unregisterListener(pinEventListener);
					AppUtil.TransEnd();
					if (errorCode == 65231) {
						//不输入密码直接确认
						PinBeepStart();
						pinpad_listener.onConfirm(null, true);
					} else if (errorCode == 64524) {
						//取消输入
						PinBeepStart();
						pinpad_listener.onCancel();
					} else {
						pinpad_listener.onError(errorCode);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				mPosSecManager.unregisterListener(pinEventListener) ;
				AppUtil.TransEnd();
			}
		}

		@Override
		public void onHwSelfCheckRet(PosSecurityManager posSecManager, int ret,
									 int detail) {
			LogUtil.i(getClass(),"onHwSelfCheckRet:" + ret);
		}

		@Override
		public void onHwSensorTriggered(PosSecurityManager posSecManager, int sensor,
										byte[] data, byte[] extra) {
			LogUtil.i(getClass(),"onHwSensorTriggered:" + sensor);
		}

		@Override
		public void onPedKeyManageRet(PosSecurityManager posSecManager, int ret) {
			LogUtil.i(getClass(),"onPedKeyManageRet:" + ret);
		}

	}
	//判断是否有实体键盘
	@JavascriptInterface
	private boolean judgePhysicalKeyBoard(){

		LogUtil.i(getClass(),"judgePhysicalKeyBoard1");
		PackageManager aPackageManager = androidContext.getPackageManager();
		LogUtil.i(getClass(),"judgePhysicalKeyBoard2");
		boolean KeyPadFeature = aPackageManager.hasSystemFeature("com.pos.service.keypad");
		if(KeyPadFeature){
			LogUtil.i(getClass(),"judgePhysicalKeyBoard--physical");
			return true;
		}
		else{
			LogUtil.i(getClass(),"judgePhysicalKeyBoard--virtual");
			return false;
		}
	}
	/**
	 * loadMacKeyBytes(byte[] keyBuff, byte[] chkBufs)
	 *
	 * @param keyBuff
	 *            密钥密文
	 * @param chkBufs
	 *            校验值
	 * */
	@JavascriptInterface
	public boolean loadMacKeyBytes(byte[] keyBuff, byte[] chkBufs)
			throws Exception {
		LogUtil.i(getClass(),"loadMacKeyBytes");
		byte[] bufIn = keyBuff;
		byte[] bufchk;
		int iRet = -1;
		validateW9110();
		if (bufIn == null) {
			throw new Exception(
					LanguageUtils.getInstanse()
							.getLanguageString("keyValue不可为null",
									"KeyValue cannot be nul"));
		}
		if ( chkBufs != null) {
			bufchk = new byte[5];
			bufchk[0] = 4;
			System.arraycopy(chkBufs, 0, bufchk, 1, 4);
			LogUtil.i(getClass(),"loadWorkKey[bufIn] length:"+bufIn.length);
			LogUtil.i(getClass(),"loadWorkKey[bufchk]:"+BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
			iRet = spdev.PedWriteTAK(1, bufIn, bufIn.length, bufchk);

		}else {
			LogUtil.i(getClass(),"loadWorkKey[bufIn] length:"+bufIn.length);
			iRet = spdev.PedWriteTAK(1, bufIn, bufIn.length, null);
		}
		LogUtil.i(getClass(),"loadWorkKey[iRet]:"+iRet);
		if (iRet != 0) {
			return false;
		} else {
			return true;
		}
	}

}
