/*
 * SAX handler that turns field elements inside the configured root element into IsoField objects,
 * kept in document order. Opening the root records its compress attribute and turns collection on.
 * Closing the root turns it off, so field elements outside the root are ignored. Callers read
 * getFields and getIfcompress once parsing ends.
 */
package com.tormerix.packet8583.factory;

import android.util.Log;

import com.tormerix.language.LanguageUtils;
import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.packet8583.model.IsoField;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class Xml8583Handler extends DefaultHandler {

	private static final String TAG = "Xml8583Handler";	
	private LinkedList<IsoField> fields = new LinkedList<IsoField>();
	

	/**
	 * Stays "" until the root element is seen. It becomes null if the root has no compress
	 * attribute, since Attributes.getValue returns null for absent attributes.
	 */
	private String ifcompress = "";

	/**
	 * Set only between the root's start and end tags, and gates whether field elements are
	 * collected.
	 */
	private boolean CollectFields = false;

	private String rootElement = "ISO8583Config";

	public Xml8583Handler(String rootElement) {
		this.rootElement = rootElement;
	}
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (rootElement.equals(qName)) {
			this.CollectFields = false;
			Log.d(TAG, ">>>>结束取[" + qName + "]field数据");
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		Log.d(TAG, "startElement: uri= " + uri + " localName = " + localName
				+ " qName = " + qName);
		if (rootElement.equals(qName)) {
			this.ifcompress = attributes.getValue("compress");		
			Log.d(TAG, "ifcompress = " + this.ifcompress);
			Log.d(TAG, ">>>>开始取[" + qName + "]field数据");
			this.CollectFields = true;
		}else if(Xml8583Config.FIELD.equals(qName) && this.CollectFields){
			IsoField field = new IsoField();
			// The id and type attributes are required, and a missing one throws, which aborts the
			// whole parse.
			if(attributes.getValue("id") != null){
				field.setId(attributes.getValue("id"));
			}else{
				throw new Packet8583Exception(LanguageUtils.getInstanse().getLanguageString("8583配置文件错误","8583 configuration file error"));
			}
			if(attributes.getValue("type") != null){
				field.setType(attributes.getValue("type"));
			}else{
				throw new Packet8583Exception(LanguageUtils.getInstanse().getLanguageString("8583配置文件错误","8583 configuration file error"));
			}
			// Integer.parseInt throws NumberFormatException on a non-numeric length, which also
			// aborts parsing. Absent optional attributes leave the IsoField's own defaults in
			// place.
			if(attributes.getValue("length") != null){
				field.setLength(Integer.parseInt(attributes.getValue("length")));
			}
			if(attributes.getValue("align") != null){
				field.setAlign(attributes.getValue("align"));
			}
			if(attributes.getValue("lengthType") != null){
				field.setLengthType(attributes.getValue("lengthType"));
			}
			
			this.fields.add(field);
			Log.d(TAG, "获取field = " + field.toString());
		}
		
	}
	public LinkedList<IsoField> getFields() {
		return fields;
	}
	/**
	 * Replaces the list that later field elements are appended to.
	 */
	public void setFields(LinkedList<IsoField> fields) {
		this.fields = fields;
	}
	public String getIfcompress() {
		return ifcompress;
	}
	public void setIfcompress(String ifcompress) {
		this.ifcompress = ifcompress;
	}
}
