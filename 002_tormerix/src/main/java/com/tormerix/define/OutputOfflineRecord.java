/*
 * Stores offline records as string extras on the wrapped Intent, one per index, plus a count that
 * is set on its own. addRecord and setRecordSize return this, so calls can be chained.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * <tt><b>离线结果类</b></tt>
 * <p>
 * 保存离线记录及记录条数
 */
public class OutputOfflineRecord extends BaseDecoration {
	public static final String RECORD = "record";
	public static final String RECORD_NUM = "record_num";

	public OutputOfflineRecord() {
		super(new Intent());
	}
	
	public OutputOfflineRecord(Intent intent) {
		super(intent);
	}
	
	public OutputOfflineRecord addRecord(int index, String record) {
		// The index is appended to the key, so index 3 is stored as "record3". getRecord returns
		// null for an index that was never added.
		intent.putExtra(RECORD+index, record);
		return this;
	}
	
	public String getRecord(int index) {
		return intent.getStringExtra(RECORD+index);
	}
	
	public OutputOfflineRecord setRecordSize(int recordNum) {
		intent.putExtra(RECORD_NUM, recordNum);
		return this;
	}
	
	public int getRecordSize() {
		// Reads 0 when setRecordSize was never called, because addRecord does not update the
		// count.
		return intent.getIntExtra(RECORD_NUM, 0);
	}
}
