/*
 * Exposes a card-payment (PBOC/EMV) transaction to JavaScript and binder callers. startTransfer
 * fills the shared GlobalTransData singleton and starts card search through comService. The caller
 * then moves the flow forward with selectApplication, setAmount, comfirmPinpad, confirmCardInfo,
 * confirmCerInfo and inputOnlineProcessResult, each of which posts a numbered message to the
 * PbocAppActivity handler. The chip-only steps check mApp.CardType first and throw for other card
 * types. Other methods load or delete AID and CAPK records from hex strings through
 * LoadParamManage, or read and set terminal data directly on PosEmvCoreManager.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.AIDOperatorPara;
import com.tormerix.define.CardType;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.RIDOperatorPara;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.pboc.comService;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.tormerix.utils.Timestamp;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.util.Arrays;

public class PBOCBinder extends BaseService
{
	/**
	 * Singletons fetched once at construction, so every binder instance drives the same
	 * PbocAppActivity, QPbocActivity and comService objects.
	 */
	private PbocAppActivity pboc = PbocAppActivity.getInstance();
	private QPbocActivity qpboc = QPbocActivity.getInstance();
	private comService comServiceInstance = comService.getInstance();
	private int cardtype;
	private GlobalTransData mApp = GlobalTransData.getInstance();

	/**
	 * Set by startTransfer when the starting amount is missing, empty or not above zero. While it
	 * is true, every setAmount call posts message 3 to the handler. Only the next startTransfer
	 * resets it.
	 */
	private boolean NeedGoTo = false;
	/**
	 * Starts at -1 and changes only through setLastErrCode; getLastErrorCode returns it unchanged.
	 */
	public  int lastErrCode = -1;
	/**
	 * 构造方法
	 * 
	 * @param context
	 * :上下文
	 * 
	 */
	public PBOCBinder(Context context)
	{
		LogUtil.e(getClass(), "获取一次PBOC_SERVICE！！！");
		this.androidContext = context;
	}

	/**
	 * 启动EMV/AID流程
	 * 
	 * @param transType
	 *            ：交易类型
	 * @param initData
	 *            ：交易初始化参数
	 * @param listener
	 *            ：金融回调
	 */

	@SuppressLint("NewApi")
	@JavascriptInterface
	public void startTransfer (int transType, Intent initData, final OnPBOCListener listener)
	{
		validateNull(initData, "intent");
		validateNull(listener, "listener");
		// The AID and CAPK tables are written only while the matching GlobalTransData init flag is
		// false.
		if (!GlobalTransData.getInstance().getAidInit())  LoadParamManage.getInstance().writeAid();
		if (!GlobalTransData.getInstance().getCapkInit()) LoadParamManage.getInstance().writeCapk();
		AppUtil.TransStart();
		// 获取到当前输入的金额
		InputPBOCInitData data = new InputPBOCInitData(initData);
		LogUtil.i(getClass(), ">>PBOC开始金额为 " + data.getAmount());
		// vData is reset with Clear before the new amount and time are written into it, so no
		// values from the previous transaction remain.
		GlobalTransData.getInstance().vData.Clear();
		GlobalTransData.getInstance().vData.amt = data.getAmount() + "";
		GlobalTransData.getInstance().vData.time = Timestamp.GetTimesTamp();
		// 获取寻卡超时时间
		GlobalTransData.getInstance().SearchCardTimeout = data.getTimeout();
		LogUtil.i(getClass(), ">>寻卡超时时间为 " + GlobalTransData.getInstance().SearchCardTimeout);
		// 是否支持QPBOC
		GlobalTransData.getInstance().ifQSupport = data.isQPBOCSupport();
		LogUtil.i(getClass(), ">>是否支持QPBOC为 " + GlobalTransData.getInstance().ifQSupport);
		
		GlobalTransData.getInstance().ifEMV_LOAD_SPEC   = data.isEMV_LOAD_SPEC();
		LogUtil.i(getClass(), ">>是否为指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = data.isEMV_LOAD_UNSPEC();
		LogUtil.i(getClass(), ">>是否为非指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		// 初始化回调
		PbocCallbackHandler.getInstence().initCallBack(listener);
        qpboc.setPosApplication(mApp);
        mApp.mCurrTran.setType(transType);
        mApp.mCurrTran.setAmt(String.valueOf(data.getAmount()));
        mApp.mCurrTran.setCardDevice(data);
        LogUtil.i(getClass(), ">>是否支持EC交易 " + data.isECSupport());
        mApp.mCurrTran.setbSupportEc( data.isECSupport());
        mApp.mCurrTran.setIssuerScript(null);
        
		// Worked example of the check that follows: an amount of 0 becomes "0", parseLong gives 0,
		// and NeedGoTo turns true so the flow waits for setAmount. An amount of 1250 leaves
		// NeedGoTo false.
		LogUtil.i(getClass(), "PBOC开始金额为 " + mApp.mCurrTran.getAmt());
		// 金额无效时需等待setAmount设置金额后再继续
		if (mApp.mCurrTran.getAmt() == null || mApp.mCurrTran.getAmt().isEmpty() || Long.parseLong(mApp.mCurrTran.getAmt()) <= 0)
			NeedGoTo = true;
		else
			NeedGoTo = false;
		// 准备工作
		comService.ListenerLock = false;
		// The card reader is closed first, so SendMagCardInitCmd starts the new search from a
		// closed device.
		PosCardManager.getDefault().close();
		comServiceInstance.SendMagCardInitCmd();//刷卡
	}

	/**
	 * 更新回调
	 * 
	 * @param listener
	 */
	@JavascriptInterface
	public void refreshListener(OnPBOCListener listener)
	{
		// Replaces only the callback; transaction state and the running card flow are left as they
		// are.
		PbocCallbackHandler.getInstence().initCallBack(listener);
	}

	/**
	 * 终止EMV/AID流程
	 */
	@JavascriptInterface
	public void stopTransfer()
	{
		LogUtil.i(getClass(), "stopTransfer");
		// Closes the reader, releases the comService devices, and ends the transaction with
		// AppUtil.TransEnd, the counterpart of TransStart in startTransfer. Global transaction
		// data is not cleared here.
		PosCardManager.getDefault().close();
        comServiceInstance.releaseDev();
		AppUtil.TransEnd();
	}

	
	
	/**
	 * 选择应用
	 * 
	 * @param selectIndex
	 *            选择aid的序号（从1开始）
	 */
	@JavascriptInterface
	public void selectApplication(int selectIndex)
	{
		try
		{
			// Magnetic-stripe cards skip application selection. The checked Exception is caught
			// below and rethrown through sneakyThrow, which is why the method has no throws
			// clause.
			if (mApp.CardType == CardType.MAG_CARD)
	        {
	            throw new Exception(LanguageUtils.getInstanse().getLanguageString(
	                    "磁条卡流程直接不需要走selectApplication接口，请直接联机",
	                    "The magnetic stripe card process does not need to take the selectApplication interface directly,Please go online"));
	        }
	        LogUtil.i(getClass(), "selectApplication " + selectIndex);
	        // selectIndex is 1-based while the activity takes a 0-based index: choosing the first
	        // AID, 1, stores 0. Message 2 is posted only after the choice is stored.
	        pboc.setIUserSel (selectIndex-1);
	        pboc.getHandler().sendEmptyMessage (2);
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * 取消密码输入（暂不支持）
	 * 
	 * @throws Exception
	 */
	@JavascriptInterface
	public void cancelPinpad() throws Exception
	{
		// Always throws; nothing is cancelled here.
		throw new Exception(LanguageUtils.getInstanse().getLanguageString(
                "此接口暂不支持,请使用pinpad模块方法",
                "This interface is not supported, please use the pinpad module method"));
	}

	/**
	 * 密码输入结果回复
	 */
	@JavascriptInterface
	public void comfirmPinpad(byte[] pinblock)
	{
		try
		{
	        LogUtil.i(getClass(), "进入comfirmPinpad");
	        //确保为ic卡,或者q流程
	        if( mApp.CardType != CardType.IC_CARD && mApp.CardType != CardType.RF_CARD )
	        {
	            throw new Exception(LanguageUtils.getInstanse().getLanguageString(
	                    "非芯片卡不能走comfirmPinpad接口",
	                    "Non-chip card can not go to comfirmPinpad interface"));
	        }
	        // 设置密码结果
	        PbocAppActivity.mPosEmv.EmvSetOnlinePinResult (0);
	        // The online PIN result is set to 0 on the EMV core, and message 11 is posted to the
	        // handler 100 ms later. confirmCerInfo posts the same message with no delay.
	        pboc.getHandler().sendEmptyMessageDelayed(11, 100);
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * quickpass卡模式-确认卡信息
	 */
	@JavascriptInterface
	public void confirmCardInfo()
	{
		try
		{
			LogUtil.e(getClass(), "confirmCardInfo");
            // Only IC and RF cards go on to post message 5; any other card type gets a localized
            // exception.
            if( mApp.CardType == CardType.IC_CARD || mApp.CardType == CardType.RF_CARD )
            {
            	pboc.getHandler().sendEmptyMessage(5);//第二次
            }
            else
            {
                throw new Exception(LanguageUtils.getInstanse().getLanguageString(
                        "非芯片卡不能走confirmCardInfo接口",
                        "The non-chip card cannot walk the confirmCardInfo interface"));
            }
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * 确认证件信息
	 */
	@JavascriptInterface
	public void confirmCerInfo()
	{
		try
		{
			if( mApp.CardType == CardType.IC_CARD || mApp.CardType == CardType.RF_CARD )
			{
	            // The certificate verification result is set on the EMV core before message 11 is
	            // posted, so it is in place when the handler runs.
	            PbocAppActivity.mPosEmv.EmvSetCertVerifyResult (0);
	            pboc.getHandler().sendEmptyMessage(11);
			}
			else
			{
				throw new Exception(LanguageUtils.getInstanse().getLanguageString(
                        "非芯片卡不能走confirmCerInfo接口",
                        "Non-chip card cannot walk the confirmCerInfo interface"));
			}	
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * 输入联机处理结果
	 * @param setDatas 需要上送卡片的数据
	 */
	@JavascriptInterface
	public void inputOnlineProcessResult(Intent setDatas)
	{
		try
		{
			LogUtil.e(getClass(), "inputOnlineProcessResult");
	       if( mApp.CardType == CardType.IC_CARD || mApp.CardType == CardType.RF_CARD )
	        {
	            // The response data is stored on the activity and message 9000 is posted, and the
	            // method returns at once. inputOnlineProcessResultSyn does the same work on the
	            // calling thread.
	            pboc.setRespData(setDatas);
	            pboc.getHandler().sendEmptyMessage(9000);
	        }
	        else
	        {
				throw new Exception(LanguageUtils.getInstanse().getLanguageString(
						"非芯片卡不能走inputOnlineProcessResult接口",
						"The non-chip card cannot go to the inputOnlineProcessResult interface"));
	        }
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
		
	}

	/**
	 * 输入联机处理结果
	 * @param setDatas 需要上送卡片的数据
	 * @param returnData 用于接收联机后处理的数据
	 * @return 0
	 * @throws Exception 
	 */
	@JavascriptInterface
	public int inputOnlineProcessResultSyn(Intent setDatas, Intent returnData) throws Exception
	{
	    // Runs doAfterOnlineProcess on the caller's thread with returnData to receive the
	    // post-online data, so the method returns only after that step. When it does return, the
	    // result is always 0, and failures surface as exceptions.
	    if( mApp.CardType == CardType.IC_CARD || mApp.CardType == CardType.RF_CARD )
	    {
	        pboc.setRespData(setDatas);
	        pboc.doAfterOnlineProcess(returnData);
	    }
	    else
	    {
            throw new Exception(LanguageUtils.getInstanse().getLanguageString(
                    "非芯片卡不能走inputOnlineProcessResultSyn接口",
                    "The chip card cannot leave inputOnlineProcessResultSyn interface"));
	    }
	    return 0;
	}

	/**
	 * 更新AID参数
	 * 
	 * @param aidStyle
	 *            : 更新方式
	 * @param opearAidUrl
	 *            : aid参数的十六进制字符串
	 * @return true-更新成功
	 */
	@JavascriptInterface
	public boolean updateAID(int aidStyle, String opearAidUrl)
	{
		return writeAid(aidStyle, opearAidUrl);
	}

	/**
	 * 更新CAPK参数
	 * 
	 * @param capkStyle
	 *            : 更新方式
	 * @param opearCapkUrl
	 *            : capk参数的十六进制字符串
	 * @return true-更新成功
	 */
	@JavascriptInterface
	public boolean updateRID(int capkStyle, String opearCapkUrl)
	{
		// Loads or deletes CAPK records through writeCapk; capkStyle picks the operation.
		return writeCapk(capkStyle, opearCapkUrl);
	}

	/**
	 * @Title: setAmount
	 * @Description: 设置金额
	 * @param amt
	 *            金额
	 * @return: 无
	 */
	@JavascriptInterface
	public void setAmount(int amt)
	{
		// amt is formatted in plain decimal, so 1250 becomes "1250". Message 3 is posted only
		// while NeedGoTo is set.
		String strAmt = String.format("%d", amt);
		LogUtil.i(getClass(), "设置进入的金额为 " + strAmt);
		mApp.mCurrTran.setAmt(strAmt);
		if (NeedGoTo == true) pboc.getHandler().sendEmptyMessage(3);
	}

	/**
	 * @Title: setAmount
	 * @Description: 设置金额，其他和上面一样
	 * @param amt
	 *            金额
	 * @return: 无
	 */
	@JavascriptInterface
	public void setAmount(Long amt)
	{
		// Same as the int overload, except that a Long lets amounts above Integer.MAX_VALUE
		// through.
		String strAmt = String.format("%d", amt);
		LogUtil.i(getClass(), "设置进入的金额为 " + strAmt);
		mApp.mCurrTran.setAmt(strAmt);
		if (NeedGoTo == true) pboc.getHandler().sendEmptyMessage(3);
	}

	@JavascriptInterface
	private boolean writeAid(int headFlag, String opearAidUrl)
	{
		boolean finished = false;
		LogUtil.i(getClass(), "writeAid() >> ");
		// REMOVE_ALL clears every terminal-supported application through DelAid, ignores
		// opearAidUrl, and always returns true.
		if (headFlag == AIDOperatorPara.REMOVE_ALL)
		{
			DelAid();
			return true;
		}
	    int nAidLen = 0;
	    LoadParamManage ld = LoadParamManage.getInstance();

        byte[] aidBuff = null;
		// The byte length rounds up for odd-length hex: 7 characters give 7/2 + 7%2 = 3 + 1 = 4
		// bytes, and 8 characters give 4.
		nAidLen = opearAidUrl.length() / 2 + opearAidUrl.length() % 2;
		aidBuff = new byte[nAidLen];

      BCDASCII.fromASCIIToBCD(opearAidUrl.getBytes(), 0, opearAidUrl.length(), aidBuff, 0, false);

      LogUtil.i(getClass(), "AID["+0+"]" + BCDASCII.bytesToHexString(aidBuff, nAidLen));
		// REMOVE deletes only the AID held in tag 9F06 of the decoded TLV. It returns false,
		// deleting nothing, when that tag is absent.
		if (headFlag == AIDOperatorPara.REMOVE)
		{
			byte[] aid = tlvValue(aidBuff, 0x9F06);
			if (aid != null) ld.DeleteAid(BCDASCII.bytesToHexString(aid, aid.length));
			return aid != null;
		}

		// Any other headFlag loads the whole buffer as one AID record; only a LoadAIDParam result
		// of 0 counts as success.
		int iret = ld.LoadAIDParam(aidBuff, nAidLen);
		if (iret == 0)
		{
			finished = true;
		}
		return finished;
	}

	@JavascriptInterface
	private boolean writeCapk(int headFlag, String opearCapkUrl)
	{
		boolean finished = false;
		LogUtil.i(getClass(), "writeCapk() >> ");
		// REMOVE_ALL clears every CAPK through DelCapk, ignores opearCapkUrl, and always returns
		// true.
		if (headFlag == RIDOperatorPara.REMOVE_ALL)
		{
			DelCapk();
			return true;
		}
      int nCapkLen = 0;
      LoadParamManage ld = LoadParamManage.getInstance();

      byte[] capkBuff = null;
      nCapkLen = opearCapkUrl.length() / 2 + opearCapkUrl.length() % 2;
      capkBuff =  new byte[nCapkLen];

		BCDASCII.fromASCIIToBCD(opearCapkUrl.getBytes(), 0, opearCapkUrl.length(), capkBuff, 0, false);

		LogUtil.i(getClass(), "CAPK["+0+"]" + BCDASCII.bytesToHexString(capkBuff, nCapkLen));
		// REMOVE needs both the RID in tag 9F06 and the key index in tag 9F22. Only the first byte
		// of the index value is passed to DeleteCapk, and a missing tag returns false without
		// deleting anything.
		if (headFlag == RIDOperatorPara.REMOVE)
		{
			byte[] rid = tlvValue(capkBuff, 0x9F06), index = tlvValue(capkBuff, 0x9F22);
			if (rid == null || index == null) return false;
			ld.DeleteCapk(index[0], BCDASCII.bytesToHexString(rid, rid.length));
			return true;
		}

		// Other headFlag values load the buffer as one CAPK record; the result counts as success
		// only when LoadCAPKParam returns 0.
		int iret = ld.LoadCAPKParam(capkBuff, nCapkLen);
		if (iret == 0)
		{
			finished = true;
		}
		return finished;
	}

	/** The value of a tag in TLV bytes; null when the tag is missing or the TLV is cut short. */
	private static byte[] tlvValue(byte[] buf, int tag)
	{
		// Walks the top-level TLVs in order. The result of TLVParse is used as {tag, value offset,
		// value length}, and the next TLV starts right after the value.
		for (int i = 0; i < buf.length; )
		{
			short[] t = AppUtil.TLVParse(buf, i);
			// A null parse, or a length that runs past the end of the buffer, ends the search with
			// null instead of reading out of range.
			if (t == null || buf.length < t[1] + t[2]) return null;
			// The cast matters because 0x9F06 is above Short.MAX_VALUE. (short) 0x9F06 is
			// negative, the same bit pattern a short tag field holds.
			if (t[0] == (short) tag) return Arrays.copyOfRange(buf, t[1], t[1] + t[2]);
			i = t[1] + t[2];
		}
		return null;
	}

	/**
	 * @Title setMerchantName
	 * @Description: 设置商户姓名
	 * @param szMerchantName
	 * @return: 无
	 */
	@JavascriptInterface
	public void setMerchantName(String szMerchantName)
	{
		// Merchant and terminal identifiers go into the shared terminal record mApp.mTerm, not
		// into the EMV core.
		mApp.mTerm.setMerchantName(szMerchantName);
	}

	/**
	 * @Title setMerchantId
	 * @Description: 设置商户编号
	 * @param szMerchantID
	 * @return: 无
	 */
	@JavascriptInterface
	public void setMerchantId(String szMerchantID)
	{
		mApp.mTerm.setMerchantId(szMerchantID);
	}

	/**
	 * @Title setTerminalId
	 * @Description: 设置终端号
	 * @param szTerminalID
	 * @return: 无
	 */
	@JavascriptInterface
	public void setTerminalId(String szTerminalID)
	{
		mApp.mTerm.setTermId(szTerminalID);
	}

	@JavascriptInterface
	public byte[] getEmvTlvData (int tag)
	{
	    // Reads the given tag straight from the EMV core; nothing is cached here.
	    return PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
	}

	@JavascriptInterface
	public int readEcBalance ()
	{
	    // The balance is logged and returned exactly as the EMV core gives it.
	    int value = PosEmvCoreManager.getDefault().EmvReadEcBalance();
	    LogUtil.i(getClass(), "读取电子现金余额:"+value);
	    return value;
	}

	@JavascriptInterface
	public byte[] getScriptResult()
	{
	    return PosEmvCoreManager.getDefault().EmvGetScriptResult();
	}

    @JavascriptInterface
    public PosTermInfo getPosTermInfo ()
    {
        // Terminal info and parameters are read from and written to the EMV core directly, and
        // this binder keeps no copy.
        return PosEmvCoreManager.getDefault().EmvGetTermInfo();
    }
    @JavascriptInterface
    public void setPosTermInfo (PosTermInfo termInfo)
    {
         PosEmvCoreManager.getDefault().EmvSetTermInfo(termInfo);
    }
    @JavascriptInterface
    public PosEmvParam getPosTermPara ()
    {
        return PosEmvCoreManager.getDefault().EmvGetTermPara();
    }
    @JavascriptInterface
    public void setPosTermPara (PosEmvParam emvParam)
    {
         PosEmvCoreManager.getDefault().EmvSetTermPara(emvParam);
    }
    @JavascriptInterface
    public void DelAid()
    {
        // Removes every terminal-supported application; writeAid also calls it for REMOVE_ALL.
        PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
    }
    @JavascriptInterface
    public void DelCapk()
    {
        // Removes every CAPK; writeCapk also calls it for REMOVE_ALL.
        PosEmvCoreManager.getDefault().EmvDelAllCapk();
    }

    /**
     * 获取最近的交易错误码
     * @return
     */
    @JavascriptInterface
    public int getLastErrorCode()
    {
    	return lastErrCode;
    }

    /**
     * 设置最近的交易错误码
     * @param errCode
     */
    @JavascriptInterface
    public void setLastErrCode(int errCode)
    {
    	lastErrCode = errCode;
    }
}
