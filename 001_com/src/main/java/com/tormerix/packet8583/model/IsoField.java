/*
 * Bean for one field definition, filled through setters as the configuration is read. toString is
 * the only shown way to read it back, and it prints all five values.
 */
package com.tormerix.packet8583.model;

/**
 * 8583报文域定义（来自 packet8583.xml 的 field 节点）
 * 
 */
public class IsoField {
	private String id;				//域号
	private String type;			//数据类型
	/**
	 * Stays 0 until setLength is called.
	 */
	private int length;				//长度
	private String align;			//对齐方式
	private String lengthType;		//长度类型

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public void setLengthType(String lengthType) {
		this.lengthType = lengthType;
	}

	@Override
	public String toString() {
		return "IsoField [id=" + id + ", type=" + type + ", length=" + length
				+ ", align=" + align + ", lengthType=" + lengthType + "]";
	}
}
