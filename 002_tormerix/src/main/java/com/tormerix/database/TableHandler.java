/*
 * A SAX handler turns the database.xml layout into the values for DataBaseParams. The Database
 * element's attributes give the name, version and default table, and each table element starts a
 * TableConfig. Field elements add column names to that table, and the closing table tag appends it
 * to the list. startDocument creates the list, so getTables returns null before any parse.
 */
package com.tormerix.database;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TableHandler extends DefaultHandler{

	private static final String TAG = "TableHandler";
	
	private List<TableConfig> mTables;
	private TableConfig table;
	private String mDatabaseName = "";
	private int version = 1;
	private String defaultTable = "";
		
	/** 解析xml元素 **/
	public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("Database".equals(qName)) {
			mDatabaseName = attributes.getValue("name");
			// A missing or non-numeric version attribute throws NumberFormatException, which is
			// not caught here and ends the parse.
			version = Integer.parseInt(attributes.getValue("version"));
			defaultTable = attributes.getValue("defaultTable");
			
			Log.d(TAG, "mDatabaseName = " + mDatabaseName);
		} else if ("table".equals(qName)) {
			table = new TableConfig(attributes.getValue("name"));
			Log.d(TAG, "table name = " + attributes.getValue("name"));
			String primarykey = attributes.getValue("primaryKey");
			table.setTablePrimaryKey(primarykey);
			Log.d(TAG, "table primarykey = " + primarykey);
		} else if ("field".equals(qName)) {
			try {
				String fieldName = attributes.getValue("name");
				Log.d(TAG, "filed = " + fieldName);
				// Fields attach to the most recently opened table in document order, and that
				// order decides createTable's column order and its primary-key column.
				table.addTableFileds(fieldName);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override  
	public void endElement(String uri, String localName, String qName) throws SAXException  {
	   if ("table".equals(qName)) {
		   mTables.add(table);
	   }
	}
	
	/** 开始解析XML文件时，初始化表列表 **/
	public void startDocument() throws SAXException {
		mTables = new ArrayList<TableConfig>();
	}	
	
	public List<TableConfig> getTables() {
		return mTables;
	}

	public String getDatabaseName() {
		return mDatabaseName;
	}

	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}

	public String getDefaultTable() {
		return defaultTable;
	}

	public void setDefaultTable(String defaultTable) {
		this.defaultTable = defaultTable;
	}

}
