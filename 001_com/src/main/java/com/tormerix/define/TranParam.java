/*
 * The constructor opens the private tran_file preferences and keeps one Editor, which
 * setReverseFlag reuses for every write. The trade-way flag is only an instance field, so it
 * starts false for every new TranParam.
 */
package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 交易参数: the reversal flag (kept in the private "tran_file" preferences, so it outlives the
 * process) and the trade-way flag of the transaction in progress.
 */
public class TranParam {
	private static final String PREFERENCES = "tran_file";
	/** 冲正标志 */
	private static final String REVERSE_FLAG = "reverse_flag";

	private Context mContext;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private boolean tradeWayBtn = false;

	public TranParam(Context context) {
		this.mContext = context;
		mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
	}

	public void setReverseFlag(String flag) {
		mEditor.putString(REVERSE_FLAG, flag);
		// commit writes synchronously, so the flag is on disk before the method returns.
		mEditor.commit();
	}

	public boolean getTradeWayBtn() {
		return tradeWayBtn;
	}

	public void setTradeWayBtn(boolean tradeWayBtn) {
		this.tradeWayBtn = tradeWayBtn;
	}
}
