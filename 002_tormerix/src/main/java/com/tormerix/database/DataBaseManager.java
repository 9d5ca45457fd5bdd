package com.tormerix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tormerix.database.exception.BwDatabaseException;

/**
 * @Title: DataBaseManager.java
 **/

public class DataBaseManager {

	private DataBaseHelper mHelper;
	private SQLiteDatabase db;
	
	private static final String TAG = "DataBaseManager";
	
	public static DataBaseManager instance = null;
	
	private DataBaseParams params = null;
	private DataBaseConfig config = null;
	
	/**
	 * Fills the fields of the object it is called on, not of instance; call it on getInstance() so
	 * the shared object gets a database.
	 */
	public void init(Context context) throws BwDatabaseException {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		config = new DataBaseConfig(context);
		getXMLasserts();
		mHelper = new DataBaseHelper(context, params, config);
		// Opening for writing is what runs onCreate or onUpgrade when the stored version differs.
		db = mHelper.getWritableDatabase();
	}
	
	public static DataBaseManager getInstance() {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		return instance;
	}
	
	private void getXMLasserts() throws BwDatabaseException {
		params = config.readDatabaseTable();
	}
	
	/**
	 * create table;add into;delete from;set id = 's;update ..
	 * @param sql
	 * @throws BwDatabaseException
	 */
	public void execSQL(String sql) throws BwDatabaseException {
		// Every operation needs init first, since db is null before it. On a closed database these
		// skip the work and return 0 or null; dropTable does not check.
		if (db.isOpen()) {
			db.execSQL(sql);
		}
	}
	
	/**
	 * 例子
	 * db.execSQL("create table temp(a integer, b varchar(10), c varchar(50), d text)");
	 * @param tableName
	 * @param values
	 * @return 新记录的ID
	 * @throws BwDatabaseException
	 */
	public long insertData(String tableName, ContentValues values)
			throws BwDatabaseException {
		long result = 0;
		if (db.isOpen()) {
			// insert gives -1 when the row cannot be inserted, and 0 is returned when the database
			// is closed.
			result = db.insert(tableName, null, values);
		}
		return result;
	}
	
	public void insertData(String sql) throws BwDatabaseException {
		if (db.isOpen()) {
			Log.d(TAG, "insertData");
			db.execSQL(sql);
		}
	}

	/**
	 * 例子
	 * db.delete("temp", "b = ?", new String[] {"aa"});
	 * db.delete("temp", "b is null", new String[] {});
	 * @param tableName
	 * @param whereClause
	 * @param whereArgs
	 * @return 被删除的行数
	 * @throws BwDatabaseException
	 */
	public int deleteData(String tableName, String whereClause,
			String[] whereArgs) throws BwDatabaseException {
		int result = 0;
		if (db.isOpen()) {
			result = db.delete(tableName, whereClause, whereArgs);
		}
		return result;
	}
	
	public void deleteData(String sql) throws BwDatabaseException {
		if (db.isOpen()) {
			db.execSQL(sql);
		}
	}
	
	/**
	 * 例子
	 * ContentValues cv = new ContentValues();
     * cv.put("a", x);
     * cv.put("b", "bbbb");
     * cv.put("c", "gggg");
     * cv.putNull("d");
     * db.update("temp", cv, null, new String[] {});
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return row_nums
	 * @throws BwDatabaseException
	 */
	public int updataData(String table, ContentValues values,
			String whereClause, String[] whereArgs) throws BwDatabaseException {
		int result = 0;
		if (db.isOpen()) {
			result = db.update(table, values, whereClause, whereArgs);
		}
		return result;
	}
	
	public void updateData(String sql) throws BwDatabaseException {
		if (db.isOpen()) {
			Log.d(TAG, "更新sql = " + sql);
			db.execSQL(sql);
		}
	}


	/**
	 * 执行原始sql查询，并将结果集移到第一行
	 * @param sql
	 * @param args
	 * @return
	 * @throws BwDatabaseException
	 */
	public Cursor queryDataToCusor(String sql, String[] args) throws BwDatabaseException {
		// The returned cursor already sits on its first row and belongs to the caller to close;
		// null when the database is closed.
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, args);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}
		return null;
	}

	/**
	 * 带条件的查询
	 * @param table
	 * @param tableWhere
	 * @return
	 * @throws BwDatabaseException
	 */
	public Cursor queryBy(String table, String tableWhere) throws BwDatabaseException {
		String sql;
		// tableWhere is inserted as raw SQL and must not be empty, or the statement ends in "where
		// ".
		sql = "select * from " + table + " where " + tableWhere;
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}
		return null;
	}

	/**
	 * 全查询
	 * @param table
	 * @return
	 * @throws BwDatabaseException
	 */
	public Cursor queryAll(String table) throws BwDatabaseException {
		if (db.isOpen()) {
			Cursor cursor = db.query(table, null, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}
		return null;
	}

	/**
	 * 删除表
	 * @throws BwDatabaseException
	 */
	public void dropTable(String table) throws BwDatabaseException {
		String deleteSql = "drop table if exists " + table;
		db.execSQL(deleteSql);
	}

	/**
	 * 删除数据
	 * @param table
	 * @throws BwDatabaseException
	 */
	public void deleteAll(String table) throws BwDatabaseException {
		// A null where clause removes every row; returns how many were deleted.
		deleteData(table, null, null);
	}
	
	/**
	 * 释放资源
	 * @throws BwDatabaseException
	 */
	public void closeDB() throws BwDatabaseException {
		// Also clears the shared instance, so the next getInstance returns a new object that needs
		// init again.
		if (db.isOpen()) {
			db.close();
		}
		if (mHelper != null) {
			mHelper.close();
		}
		if (instance != null){
			instance = null;
		}
	}
	
	/**
	 * 带条件的记录计数
	 * @param table
	 * @param tableWhere
	 * @return
	 * @throws BwDatabaseException
	 */
	public int getCountBy(String table, String tableWhere) throws BwDatabaseException {
		String sql;
		sql = "select count(*)  from " + table + " where " + tableWhere;
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			// count(*) always gives one row, so column 0 holds the count.
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		}
		return 0;
	}
	
}
