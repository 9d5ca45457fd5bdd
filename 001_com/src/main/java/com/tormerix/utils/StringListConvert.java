/*
 * Turns a list of names into one comma-joined string and back, so the list can be stored as a
 * single text value.
 */
package com.tormerix.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of key owners (package names, which hold no comma) as one comma-separated string, and back.
 */
public class StringListConvert {

	public static String ListToString(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/** A changeable list; an empty string gives an empty list. */
	public static List<String> StringToList(String str) {
		// Because of this check a list holding just one empty name comes back empty; a null str
		// throws NullPointerException.
		if (str.isEmpty()) {
			return new ArrayList<String>();
		}
		// The limit -1 keeps trailing empty fields: "a,," gives [a, "", ""].
		return new ArrayList<String>(Arrays.asList(str.split(",", -1)));
	}
}
