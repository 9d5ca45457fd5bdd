package com.tormerix.define;

/**
 * 功能：PBOC交易失败时所处环节的标识。
 */
@Deprecated
public class PBOCErrorTransactionCode {
	/**
	 * These are string codes, so compare them with equals(). The class is deprecated and only
	 * defines these constants.
	 */
	public static final String IC_CARD_SEARCH = "search_ic_card";	//IC卡查找
	public static final String IC_CARD_POWER_UP = "power_up_iccard";	//powerupiccard
	public static final String MAGCARD_SEARCH = "search_mag_card";	//search magcard
	public static final String RF_CARD_SEARCH = "search_rf_card";	//search rfcard
	public static final String RF_CARD_ACTIVATE = "activate_rf_card";
	public static final String PBOC = "PBOC";
}
