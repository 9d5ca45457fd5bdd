/*
 * Holds process-wide transaction state in one lazily created object and keeps a few settings in a
 * private SharedPreferences store. Callers get the object through getInstance and must call init
 * with a Context before any preference accessor, because the store and its editor are only
 * assigned there. Each setter commits right away, so the value is written before it returns.
 */
package com.tormerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.define.CurrTranParam;
import com.tormerix.define.FieldInfo;
import com.tormerix.define.TermParam;
import com.tormerix.define.TranParam;
import com.tormerix.verify.verifyData;

public class GlobalTransData {
	
	private static final String TAG = "GlobalTransData";
	public Context mContext; 
	
	private static final String PREFERENCES = "global_data";
	
	/**
	 * Both stay null until init runs, and all setters share the single editor.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	
	public CurrTranParam mCurrTran;
	public TermParam mTerm;
	public TranParam mTran;
	public FieldInfo[] mSendField;
	public FieldInfo[] mRecvField;
	public int CardType;
	public long ScanTimeout = 60;
	public int SearchCardTimeout = 60;
	public String spVersion = "";
	public boolean ifEMV_LOAD_SPEC, ifEMV_LOAD_UNSPEC;


	private GlobalTransData(){}
	
	public void init(Context context)
	{
		if(instance == null){
			instance = new GlobalTransData();
		}
		mContext = context;
		mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
		mCurrTran = new CurrTranParam(mContext);
		mTerm = new TermParam(mContext);
		mTran = new TranParam(mContext);
		// Both arrays have 65 slots, and the loop below fills every slot with a fresh FieldInfo,
		// so callers can index any slot without meeting null.
		mSendField = new FieldInfo[65];
		mRecvField = new FieldInfo[65];
		for(int i=0; i<65; i++)
		{
			mSendField[i] = new FieldInfo();
			mRecvField[i] = new FieldInfo();
		}
		mCurrTran.setAmt(null);

		vData = new verifyData();
	}
	
	private static GlobalTransData instance = null;
    
	/**
	 * The object is created on the first call, and every later call returns that same object.
	 */
	public static GlobalTransData getInstance()
	{
		if(instance == null)
		{
			instance = new GlobalTransData();
		}
	
		return instance;	
	}
	
    //ksn value
    private static final String KSNPARAM = "ksn_param";    
    public void setKsn(String ksn){
        mEditor.putString(KSNPARAM, ksn);
        // commit writes synchronously, so a read straight after this returns the new value.
        mEditor.commit();
    }
    public String getKsn(){
        // If no KSN has been stored, this returns the fixed 32-character default.
        return mPrefs.getString(KSNPARAM, "11111111111111111111111111111111");
    }


    //MERCHANT_ID
    private static final String MERCHANT_ID = "merchant_id";
    //TERMINAL_ID
    private static final String TERMINAL_ID = "terminal_id";
    //MERCHANT_NAME
    private static final String MERCHANT_NAME = "merchant_name";
    //TPDU
    private static final String TPDU = "TPDU";
    //TRACE_NO
    private static final String TRACE_NO = "trace_no";
    //BATCH_NO
    private static final String BATCH_NO = "batch_no";
    //AIDINIT
    private static final String AIDINIT = "aid_init";
    public void setAidInit(boolean init){
        mEditor.putBoolean(AIDINIT, init);
        mEditor.commit();
    }
    public boolean getAidInit(){
        // This is false until setAidInit(true) is recorded, so a fresh install reads as not
        // initialised.
        return mPrefs.getBoolean(AIDINIT, false);
    }

    //CAPKINIT
    private static final String CAPKINIT = "capk_init";
    public void setCapkInit(boolean init){
        mEditor.putBoolean(CAPKINIT, init);
        mEditor.commit();
    }
    public boolean getCapkInit(){
        return mPrefs.getBoolean(CAPKINIT, false);
    }
    
    public boolean ifQSupport = true;
    public verifyData vData = null;
    
    //PINPADMODE
    private static final String PINPADMODE = "pinpad_mode";
    public void setPinpadMode(int mode){
        mEditor.putInt(PINPADMODE, mode);
        mEditor.commit();
    }
    public int getPinpadMode(){
        // If no mode has been saved, this returns 1.
        return mPrefs.getInt(PINPADMODE, 1);
    }
    
    public int PowerKeyCount = 0;
}
