/*
 * Loads the ISO 8583 field layout from the packet8583.xml asset into an IsoPackage.
 * readXml8583Bean parses the asset as UTF-8 with a SAX Xml8583Handler keyed to the ISO8583CONFIG
 * root name. It then copies the handler's collected fields and compress attribute into the
 * package.
 */
package com.tormerix.packet8583.factory;

import android.content.Context;
import android.util.Log;

import com.tormerix.packet8583.model.IsoPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Xml8583Config {

	public static String TAG = "Xml8583Config";
	private Context context;
	public String ISO8583CONFIG = "ISO8583Config";
	public static String FIELD = "field";

	public Xml8583Config(Context context) {
		this.context = context;
	}

	public IsoPackage readXml8583Bean() {
		Log.d(TAG, "readXml8583Bean");
		InputStream in = null;
		IsoPackage iso8583 = new IsoPackage();
		try {
			in = context.getResources().getAssets()
					.open("packet8583.xml");
			Xml8583Handler handler = new Xml8583Handler(ISO8583CONFIG);
			XMLReader reader;
			reader = SAXParserFactory.newInstance().newSAXParser()
					.getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new InputStreamReader(in, "UTF-8")));

			// This runs only after a successful parse, so the package never holds fields from a
			// half-read file.
			iso8583.clear();
			iso8583.addAll(handler.getFields());
			iso8583.setCompress(handler.getIfcompress());
			Log.d(TAG,
					"读取8583XML配置数据为："
							+ iso8583.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return iso8583;
	}

}
