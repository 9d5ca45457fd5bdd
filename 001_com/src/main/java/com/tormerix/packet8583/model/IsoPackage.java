/*
 * Ordered field list that is itself a LinkedList, so fields are added and iterated in
 * configuration order with the list methods. The class adds only the compress string.
 */
package com.tormerix.packet8583.model;

import java.util.LinkedList;

/**
 * 8583报文结构：按配置顺序排列的域，及是否压缩
 * 
 */
public class IsoPackage extends LinkedList<IsoField> {

	private static final long serialVersionUID = 1L;

	private String compress;		//是否压缩（packet8583.xml 根节点的 compress 属性）

	public void setCompress(String compress) {
		this.compress = compress;
	}

	@Override
	public String toString() {
		return "IsoPackage [compress=" + compress + ", fields=" + super.toString() + "]";
	}
}
