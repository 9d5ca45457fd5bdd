/*
 * Sorts the parameter names and carries each value along by sorting an index array rather than the
 * pairs, leaving the caller's arrays untouched.
 */
package com.tormerix.utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 签名参数排序：按参数名升序排列，参数值随参数名对应
 * 
 */
public class SignHelper {
	private String[] keys;
	private String[] values;

	public SignHelper(final String[] keys, final String[] values) {
		Integer[] order = new Integer[keys.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				// compareTo orders by UTF-16 code units, so upper case sorts before lower case;
				// equal keys keep their input order because the object sort is stable.
				return keys[a].compareTo(keys[b]);
			}
		});
		this.keys = new String[keys.length];
		// values must be at least as long as keys, or the copy below throws.
		this.values = new String[keys.length];
		for (int i = 0; i < order.length; i++) {
			this.keys[i] = keys[order[i]];
			this.values[i] = values[order[i]];
		}
	}

	public String[] getKeys() {
		return keys;
	}

	public String[] getValues() {
		return values;
	}
}
