package com.tormerix.define;

import android.content.Intent;

public class BaseDecoration {
	protected Intent intent = null;
	
	public BaseDecoration(Intent intent) {
		// A null argument is swapped for an empty Intent, so the field and getIntent never hold
		// null.
		if(intent == null) {
			intent = new Intent();
		}
		this.intent = intent;
	}

	/** 获取intent对象 */
	public Intent getIntent() {
		return intent;
	}
	
}
