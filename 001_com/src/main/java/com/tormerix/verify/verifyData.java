/*
 * Keeps its data in public string fields that callers set directly, and flattens them into
 * '##'-separated text in three shapes: the basic record, the print record and both together. Every
 * field starts as "", so an unset one leaves an empty slot between separators.
 */
package com.tormerix.verify;

/**
 * The data handed to the verifier: the SDK's and app's identity, set once at init, and the
 * current transaction's data, cleared at each transaction's start.
 */
public class verifyData {
	public String sdkVersion = "";
	public String appVersion = "";
	public String appName = "";
	public String appPackageName = "";
	public String apVersion = "";
	public String amt = "";
	public String time = "";
	public String cardNo = "";
	public String cardType = "";
	public String printStr = "";

	/** Clears the transaction's data only. */
	public void Clear() {
		// The five identity fields keep their values across transactions.
		amt = "";
		time = "";
		cardNo = "";
		cardType = "";
		printStr = "";
	}

	/** Basic data: the SDK, the app and the transaction. */
	public String toDString() {
		// Nine fields in a fixed order with no escaping: a field holding "##" shifts the split of
		// every later field.
		return sdkVersion + "##" + appVersion + "##" + appName + "##" + appPackageName + "##" + apVersion
				+ "##" + amt + "##" + time + "##" + cardNo + "##" + cardType;
	}

	/** Print data: the app and what was printed. */
	public String toPString() {
		return appPackageName + "##" + time + "##" + printStr;
	}

	@Override
	public String toString() {
		// Ten fields: the nine of toDString followed by printStr.
		return toDString() + "##" + printStr;
	}
}
