/*
 * Mutable bean of five strings, filled through setters and read through getters. No parsing or
 * checking is done, so each value stays exactly as set and any of them may be null.
 */
package com.tormerix.define;

/**
 * One location as the location service sends it (all values as the service's text).
 */
public class GpsSource {
	private String latitude;
	private String lontitude;
	private String time;
	private String radius;
	private String msg;

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLontitude() {
		return lontitude;
	}

	public void setLontitude(String lontitude) {
		this.lontitude = lontitude;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
