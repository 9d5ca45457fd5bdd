/*
 * An Intent-backed record of magnetic-stripe results: an array of track strings and a parallel
 * boolean array saying which tracks are present, both read by track number 1 to 3.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputBaseMagCardInfo extends BaseDecoration{

	public static final String TRACK_FLAG = "tracks";
	public static final String HAS_TRACK_FLAG = "hasTrack";
	
	public OutputBaseMagCardInfo(){
		super(new Intent());
	}
	
	public OutputBaseMagCardInfo(Intent intent){
		super(intent);
	}
	
	/**
	 * 获取全部有效磁道信息
	 * @return 所有磁道信息
	 */
	public String[] getTracks() {
		return intent.getStringArrayExtra(TRACK_FLAG);
	}

	public OutputBaseMagCardInfo setTracks(String[] tracks) {
		intent.putExtra(TRACK_FLAG, tracks);
		return this;
	}
	
	/**
	 * 获取磁道信息
	 * @param num
	 * <pre>
	 * 取值
	 * {1,2,3}
	 * </pre>
	 * @return 相应磁道信息
	 */
	public String getTrack(int num) {
		// Track numbers are 1-based: getTrack(2) returns tracks[1]. Numbers outside 1 to 3, or a
		// missing array, give null, and the stored array must hold at least num entries.
		if(num < 1 || 3 < num)return null;
		String[] tracks = getTracks();
		if (tracks == null)
			return null;
		return tracks[num - 1];
	}
	
	public boolean hasTrack(int num){
		// Mirrors getTrack over the boolean array, returning false where getTrack returns null.
		if(num < 1 || 3 < num)return false;
		boolean[] hasTracks = getHasTracks();
		if (hasTracks == null)
			return false;
		return hasTracks[num - 1];
	}

	public OutputBaseMagCardInfo setHasTracks(boolean[] hasTracks) {
		intent.putExtra(HAS_TRACK_FLAG, hasTracks);
		return this;
	}

	public boolean[] getHasTracks() {
		return intent.getBooleanArrayExtra(HAS_TRACK_FLAG);
	}
	
}
