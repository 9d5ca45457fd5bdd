/*
 * Generic table access built on the shared DataBaseManager. A subclass supplies the row mapping
 * both ways, setData for Cursor to model and getContentValues for model to ContentValues, and this
 * class runs the insert, query, update and delete calls against one table keyed by one column.
 * init must run first: it fills manager, table_name and primaryKey, and every method except doSQL
 * throws BwDatabaseException until it has run. Any exception from the manager or the mapping is
 * rethrown as BwDatabaseException carrying only the original message. Every cursor opened here is
 * closed in a finally block.
 */
package com.tormerix.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.tormerix.database.DataBaseManager;
import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.database.model.BaseModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseDbManagerDao implements BaseDao<BaseModel> {

	private static final String TAG = "TransactionDataDao";
	/**
	 * Defaults for the table and key column; init replaces both, and every method that reads them
	 * first checks that init has run.
	 */
	private String table_name = "transaction_data";
	private String primaryKey = "trace";
	
	/**
	 * Set only by init; it guards every data method.
	 */
	private boolean init = false;
	
	protected DataBaseManager manager;
	
	
	/**
	 * Takes the DataBaseManager singleton and binds this DAO to one table and its key column;
	 * calling it again rebinds the same instance.
	 */
	public void init(String table,String primaryKey){
		manager = DataBaseManager.getInstance();
		this.table_name = table;
		this.primaryKey = primaryKey;
		init = true;
	}
	
	protected abstract BaseModel setData(Cursor cursor);
	
	protected abstract ContentValues getContentValues(BaseModel data);
	
	/**
	 * Reads a column by name from the cursor's current row as a string, logging the resolved index
	 * and value first; the cursor must already be positioned on a row.
	 */
	protected String getNameByIndex(Cursor cursor, String name) {
		int columnIndex = cursor.getColumnIndex(name);
		Log.d(TAG, "name = " + name + " getColumnIndex = " + columnIndex
				+ " value = " + cursor.getString(columnIndex));
		return cursor.getString(columnIndex);
	}
	
	@Override
	public void deleteBy(String key) {
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		try {
			// The key is passed as a bound argument, so it is never spliced into the SQL text.
			manager.deleteData(table_name, primaryKey + " =?", new String[]{key});
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
	
	@Override
	public List<BaseModel> queryAll() {
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		// A 1-based counter used only in the log line for each row.
		int i = 1;
		List<BaseModel> list = new ArrayList<BaseModel>();
		Cursor cursor = null;
		try {
			cursor = manager.queryAll(table_name);
			// A null or empty cursor falls through to return null, so callers get null rather than
			// an empty list when the table has no rows.
			if (cursor != null && cursor.getCount() != 0) {
				for (int pos = 0; pos < cursor.getCount(); pos++) {
					// Each row is selected by absolute position before setData maps it, so setData
					// always reads the intended row.
					cursor.moveToPosition(pos);
					BaseModel data = setData(cursor);
					Log.d(TAG, "查询到交易记录[" + (i++) + "]:"
							+ data.toString());
					list.add(data);
				}
				return list;
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		} finally {
			// Runs on every path, including the early return and the rethrow, so the cursor never
			// outlives the call.
			if (cursor != null) cursor.close();
		}
		return null;
	}
	
	@Override
	public BaseModel queryBy(String key) {
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		BaseModel data = null;
		Cursor cursor = null;
		try {
			// single quotes in the key are doubled so it stays one SQL literal
			cursor = manager.queryBy(table_name, primaryKey + " = " + "'" + (key == null ? null : key.replace("'", "''")) + "'");
			// Only a non-empty result is mapped; otherwise data stays null and null is returned.
			if (cursor != null && cursor.getCount() != 0) {
				 data = setData(cursor);
				Log.d(TAG, "查询到单笔交易记录:" + data.toString());
				return data;
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		return data;
	}
	
	/**
	 * Runs a query on this DAO's table with the given text as the condition, unchanged, and maps
	 * every row in order. Like queryAll, it returns null rather than an empty list when nothing
	 * matches.
	 */
	public List<BaseModel> queryByCondition(String sql) {
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		List<BaseModel> list = new ArrayList<BaseModel>();
		Cursor cursor = null;
		try {
			cursor = manager.queryBy(table_name, sql);
			if (cursor != null && cursor.getCount() != 0) {
				for (int i=0;i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					list.add(setData(cursor));
				}
				Log.d(TAG, "查询到" + list.size()+ "笔交易记录:");
				// This second pass only logs each mapped row with a 1-based number.
				for (int i = 0; i < list.size(); i++) {
					Log.d(TAG, "第" + (i + 1) + "笔交易数据:" + list.get(i).toString());
				}
				return list;
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}
	
	@Override
	public void insert(BaseModel data) {
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		try {
			ContentValues values = getContentValues(data);
			manager.insertData(table_name, values);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
	@Override
	public void modifyBy(String key, BaseModel data) {
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		try {
			ContentValues values = getContentValues(data);
			// Updates the row whose primary key equals key, with key bound as an argument. Only
			// the columns present in the ContentValues from getContentValues are changed.
			manager.updataData(table_name, values, primaryKey + " =?", new String[]{key});
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}

		
	}
	/**
	 * Same as modifyBy, but it matches on any named column: key is the column name and value the
	 * bound argument. For example, key status with value 1 gives the condition status =? with args
	 * {1}.
	 */
	public void modifyByCondition(String key, String value, BaseModel data) {
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		try {
			ContentValues values = getContentValues(data);
			manager.updataData(table_name, values, key + " =?", new String[]{value});
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}

		
	}
	
	public void modifyColum(String value,String colum,String newData){
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		try {
			// The key value is wrapped in single quotes with any quote inside doubled, e.g. O'Neil
			// becomes 'O''Neil', so it stays one SQL string literal.
			manager.updateData("update "+table_name+" set "+colum+" ="+newData+" where "+primaryKey+" = "+"'"+(value == null ? null : value.replace("'", "''"))+"'");
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
	
	/**
	 * Builds one UPDATE with a placeholder for each ContentValues entry, and binds the values as
	 * arguments in the same iteration order.
	 */
	public void modifyColum(String where,ContentValues toValues){
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		int i = 0;
		String newSql = "";
		int size = toValues.valueSet().size();
		Object[] args = new Object[size];
		Iterator<Map.Entry<String, Object>> iterator = toValues.valueSet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			args[i] = entry.getValue();
			// Every entry but the last gets a trailing comma. For entries a=1 and b=2 the
			// statement is update <table> set a =?,b =? where <where>, with args {1, 2}.
			if(++i<size){
				newSql += entry.getKey()+" =?,";
			}else{
				newSql += entry.getKey()+" =?";
			}
		}
		try {
			manager.updateData("update "+table_name+" set "+newSql+" where "+where, args);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}

	@Override
	public void deleteAll() {
		if(!init)throw new BwDatabaseException("please init BaseDbManagerDao first!");
		try {
			manager.deleteAll(table_name);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
	
	/**
	 * Hands any statement to the manager as is, not limited to the bound table. It does not check
	 * init, so it relies on manager having been set by an earlier init call.
	 */
	public void doSQL(String sql){
		try {
			manager.execSQL(sql);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}
}
