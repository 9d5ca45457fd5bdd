/*
 * Reads one print entry from a JSONObject once, in the constructor, and exposes it through
 * getters. Every key is optional and has a fallback, so even an empty object yields a left-aligned
 * text entry of size 1.
 */
package com.tormerix.models;

import org.json.JSONObject;

/**
 * One entry of a print job's "spos" array. The keys are the properties of PrintParams:
 * ContentType 1 text, 2 image, 3 barcode, 4 QR code; Size the font size of a text, the width in
 * dots of a code; Content the text, or the BMP file of a code; Position 5 left, 6 centre, 7 right;
 * Bold and Italic for a text.
 */
public class AIDLPrintModel {
	private int contentType;
	private int size;
	private String content;
	private int position;
	private boolean bold;
	private boolean italic;

	public AIDLPrintModel(JSONObject json) {
		// A missing or non-numeric type (PrintParams' default "txt") is text, a missing size is 1
		// as in PrintParams, and a missing position is left.
		contentType = json.optInt("ContentType", 1);
		// optInt gives the fallback 0 both for a missing key and for an explicit 0. Both cases
		// become 1 below, and a numeric string such as "24" reads as 24.
		size = json.optInt("Size", 0);
		if (size == 0) {
			size = 1;
		}
		// An absent Content gives an empty string.
		content = json.optString("Content", "");
		position = json.optInt("Position", 5);
		bold = json.optBoolean("Bold", false);
		italic = json.optBoolean("Italic", false);
	}

	public int getContentType() {
		return contentType;
	}

	public int getSize() {
		return size;
	}

	public String getContent() {
		return content;
	}

	public int getPosition() {
		return position;
	}

	public boolean getBold() {
		return bold;
	}

	public boolean getItalic() {
		return italic;
	}
}
