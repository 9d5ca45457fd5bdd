package com.tormerix.define;

import android.content.Intent;

public class OutputBaseMagCardInfo extends BaseDecoration {
	public static final String TRACK_FLAG = "tracks";
	public static final String HAS_TRACK_FLAG = "hasTrack"; 
	
	public OutputBaseMagCardInfo(){
		super(new Intent());
	}
	
	public OutputBaseMagCardInfo(Intent intent){
		super(intent);
	}
	
	/**
	 * 获取所有磁道信息
	 * @return 第一个元素{@code tracks[0]}为一磁道信息,第二个元素{@code tracks[1]}为二磁道信息,第三个元素{@code tracks[2]}为三磁道信息.
	 * */
	public String[] getTracks(){
		return intent.getStringArrayExtra(OutputBaseMagCardInfo.TRACK_FLAG);
	}
	
	/**
	 * 设置磁道信息
	 * @param track 第一个元素{@code track[0]}为一磁道信息,第二个元素{@code track[1]}为二磁道信息,第三个元素{@code track[2]}为三磁道信息.
	 * @return 与该标志位关联的OutputBaseMagCardInfo对象
	 * */
	public OutputBaseMagCardInfo setTracks(String[] track){
		this.intent.putExtra(OutputBaseMagCardInfo.TRACK_FLAG, track);
		return this;
	}
	
	/**
	 * 获取磁道信息
	 * 
	 * @param index 磁道索引,为1、2、3分别对应1、2、3磁道
	 * @return 相应索引的磁道信息
	 * */
	public String getTrack(int index){
		// The index is one-based: 1 reads tracks[0] and 3 reads tracks[2]. An index outside 1 to
		// 3, or a missing array, gives null.
		if(index < 1 || 3 < index){
			return null;
		}
		String[] tracks = getTracks();
		if(tracks == null){
			return null;
		}
		
		// Requires the stored array to hold at least index entries.
		return tracks[index - 1];
	}

	/**
	 * 判断磁道是否有值
	 * 
	 * @param index 磁道索引,为1、2、3分别对应1、2、3磁道
	 * */	
	public boolean hasTrack(int index){
		// Same one-based mapping as getTrack. An index out of range, or no flag array, gives
		// false.
		if(index < 1 || 3 < index){
			return false;
		}
		boolean[] hasTracks = getHasTracks();
		if(hasTracks == null){
			return false;
		}
		
		// Requires the flag array to hold at least index entries. It is stored apart from the
		// tracks array and is not checked against it.
		return hasTracks[index - 1];
	}
	
	/**
	 * 设置是否有磁道
	 * @param hasTrack 各磁道是否有值
	 * @return 与该标志位关联的OutputBaseMagCardInfo对象
	 */
	public OutputBaseMagCardInfo setHasTracks(boolean[] hasTrack){
		this.intent.putExtra(OutputBaseMagCardInfo.HAS_TRACK_FLAG, hasTrack);
		return this;
	}

	/**
	 * 获取有那些磁道
	 * @return 磁道标志
	 */
	public boolean[] getHasTracks(){
		return intent.getBooleanArrayExtra(OutputBaseMagCardInfo.HAS_TRACK_FLAG);
	}
}
