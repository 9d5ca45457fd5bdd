/*
 * Holds one table's description as read from the database XML: its name, its primary-key column
 * and the ordered list of its field names, along with the element and attribute names the parser
 * matches against. TableHandler creates one per table element, sets the key, and appends a
 * FieldDetail for each field element inside it.
 */
package com.tormerix.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Element and attribute names matched by TableHandler; NAME and FILED_NAME are both "name".
	 */
	public static final String DATABASE = "Database";
	public static final String TABLE = "table";
	public static final String NAME = "name";
	public static final String PRIMARYKEY = "primaryKey";
	public static final String FILED = "field";
	public static final String FILED_NAME = "name";
	public static final String FILED_MAXLEN = "maxlen";
	public static final String VERSION = "version";
	public static final String DEFAULTTABLE = "defaultTable";
	private String mName;
	private String mPrimaryKey;
	/**
	 * Kept in the order the field elements appear.
	 */
	private List<FieldDetail> mFields = new ArrayList<FieldDetail>();
	public static class FieldDetail implements Serializable{
		private static final long serialVersionUID = 1L;
		String name;
		
	}
	

	public TableConfig(String name) {
		mName = name;
	}

	public void setTableName(String n) {
		mName = n;
	}

	public String getTableName() {
		return mName;
	}

	public void setTablePrimaryKey(String key) {
		mPrimaryKey = key;
	}

	public String getTablePrimaryKey() {
		return mPrimaryKey;
	}

	public void addTableFileds(String fieldName) {
		FieldDetail f = new FieldDetail();
		f.name = fieldName;
		mFields.add(f);
	}

	public List<FieldDetail> getTableFileds() {
		return mFields;
	}
	
	/**
	 * Builds a new list on each call, so changing it leaves mFields untouched.
	 */
	public List<String> getColumsName() {
		List<String> name = new ArrayList<String>();
		for (int i = 0; i < mFields.size(); i++) {
			name.add(mFields.get(i).name);
		}
		return name;
	}

}
