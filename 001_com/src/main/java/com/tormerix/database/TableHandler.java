/*
 * SAX handler that turns the database XML into a list of TableConfig objects plus the database
 * name, version and default table. startDocument resets the list; a Database element sets the
 * database-level values; each table element starts a new TableConfig and each field element adds a
 * column to it. The table's end tag then appends it to the list, so the getters are meant to be
 * read once parsing has finished.
 */
package com.tormerix.database;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TableHandler extends DefaultHandler {
	private List<TableConfig> mTables;
	private TableConfig table;
	private String mDatabaseName = "";
	/**
	 * Defaults hold only until a Database element is seen, whose attributes then replace them.
	 */
	private int version = 1;
	private String defaultTable = "";
	private static final String TAG = "TableHandler";
	@Override
	public void endElement(String uri, String localName, String qName) {
		// The table is added only on its closing tag, after all of its field elements have been
		// attached.
		if (TableConfig.TABLE.equals(qName)) {
			mTables.add(table);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (TableConfig.DATABASE.equals(qName)) {
			mDatabaseName = attributes.getValue(TableConfig.NAME);
			// A missing or non-numeric version attribute makes parseInt throw
			// NumberFormatException, which is not caught on this branch.
			this.version = Integer.parseInt(attributes.getValue(TableConfig.VERSION));
			this.defaultTable = attributes.getValue(TableConfig.DEFAULTTABLE);
			Log.d(TAG, "mDatabaseName = " + mDatabaseName);
		}else if (TableConfig.TABLE.equals(qName)) {
			table = new TableConfig(attributes.getValue(TableConfig.NAME));
			Log.d(TAG, "table name = " + attributes.getValue(TableConfig.NAME));
			String primarykey = attributes.getValue(TableConfig.PRIMARYKEY);
			table.setTablePrimaryKey(primarykey);
			Log.d(TAG, "table primarykey = " + primarykey);
		} else if (TableConfig.FILED.equals(qName)) {
			try {
				String fieldName = attributes
						.getValue(TableConfig.FILED_NAME);
				Log.d(TAG, "filed = " + fieldName);
				// Attaches the field to the most recently started table, so field elements must
				// sit inside a table element.
				table.addTableFileds(fieldName);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void startDocument() {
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
