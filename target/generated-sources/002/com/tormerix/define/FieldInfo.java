package com.tormerix.define;

public class FieldInfo {
	public boolean isSet;
	public int contentLen;
	/**
	 * Starts null. Nothing in this class keeps contentLen or isSet in step with this array.
	 */
	public byte[] content = null;
}
