/*
 * Reads the screen's metrics from the context's resources and logs width, height and density each
 * time it is asked.
 */
package com.tormerix.widgets;

import android.content.Context;
import android.util.DisplayMetrics;

import com.tormerix.log.LogUtil;

/**
 * Screen information for the SDK's own views.
 */
public class ViewSet {
	/** Reads (and logs) the screen's size and density. */
	public static DisplayMetrics getScreen(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		LogUtil.i(ViewSet.class, "屏幕 " + dm.widthPixels + "x" + dm.heightPixels + " density " + dm.density);
		return dm;
	}
}
