/*
 * Mutable description of one printer, set field by field. id and type are bare ints that are 0
 * until set, and nothing here checks their ranges.
 */
package com.tormerix.define;

/**
 * One printer of the terminal: its index, type, name and MAC address.
 */
public class PrinterInfo {
	private int id;
	private int type;
	private String name;
	private String mac;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
