/*
 * Wraps one writable SQLiteDatabase behind a shared instance and offers insert, delete, update,
 * query, drop and count helpers over it. init must run first: it builds a DataBaseConfig, reads
 * the table parameters from it, hands both to DataBaseHelper and keeps the database that helper
 * opens. Every other public operation except isInit and getInstance first checks the init flag and
 * throws BwDatabaseException with a bilingual message when it is unset. Most operations then skip
 * their work when the database is no longer open, returning 0, null or nothing. closeDB closes the
 * database and the helper and clears the shared reference.
 */
package com.tormerix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;

public class DataBaseManager {
	/**
	 * Shared reference, created lazily by getInstance, or by init when it is empty; closeDB sets
	 * it back to null.
	 */
	public static DataBaseManager instance = null;
	private static final String TAG = "DataBaseManager";
	private DataBaseParams params = null;
	private DataBaseConfig config = null;
	private DataBaseHelper mHelper;
	private SQLiteDatabase db;
	/**
	 * Set only as the last step of init, so an exception while reading the config or opening the
	 * database leaves every operation rejecting calls.
	 */
	private boolean bInitDB = false;

	// 创建配置并打开数据库
	public void init(Context context) {
		if (instance == null)
			instance = new DataBaseManager();
		config = new DataBaseConfig(context);
		// Must come after config is assigned because it reads from config, and before the helper
		// is built because the helper receives params.
		getXMLasserts();
		mHelper = new DataBaseHelper(context, params, config);
		// This handle is kept and used by every later operation until closeDB.
		db = mHelper.getWritableDatabase();
		bInitDB = true;
	}

	public boolean isInit() {
		return bInitDB;
	}

	/**
	 * Creates the shared object on first call; the object it returns still rejects operations
	 * until init has been called on it.
	 */
	public static DataBaseManager getInstance() {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		return instance;
	}

	// 初始化数据库配置
	private void getXMLasserts() {
		params = config.readDatabaseTable();
	}

	// 执行一条sql语句
	public void execSQL(String sql) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		// On a closed database the statement is skipped without any error.
		if (db.isOpen()) {
			db.execSQL(sql);
		}
	}

	public long insertData(String tableName, ContentValues contentValues) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		// Stays 0 when the database is closed; SQLiteDatabase.insert itself returns -1 when the
		// insert fails.
		long rowId = 0;
		if (db.isOpen()) {
			// The null nullColumnHack means contentValues needs at least one column for a row to
			// be written.
			rowId = db.insert(tableName, null, contentValues);
		}
		return rowId;
	}

	public void insertData(String sql) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		if (db.isOpen()) {
			Log.d(TAG, "insertData");
			db.execSQL(sql);
		}
	}

	public int deleteData(String tableName, String whereClause,
			String[] whereArgs) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		// Stays 0 when the database is closed, the same result as matching no rows.
		int count = 0;
		if (db.isOpen()) {
			// A null whereClause removes every row, which deleteAll depends on.
			count = db.delete(tableName, whereClause, whereArgs);
		}
		return count;
	}

	public void deleteData(String sql) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		if (db.isOpen()) {
			db.execSQL(sql);
		}
	}

	public int updataData(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		int count = 0;
		if (db.isOpen()) {
			// Returns the number of rows changed by the update.
			count = db.update(tableName, values, whereClause, whereArgs);
		}
		return count;
	}

	public void updateData(String sql, Object... bindArgs) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		if (db.isOpen()) {
			Log.d(TAG, "更新sql = " + sql);
			// bindArgs fill the ? placeholders in sql in order.
			db.execSQL(sql, bindArgs);
		}
	}

	/**
	 * Returns the cursor already moved to its first row, or null when the database is closed; the
	 * caller must close it.
	 */
	public Cursor queryDataToCusor(String sql, String[] args) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, args);
			if (cursor != null) {
				// On an empty result the move fails but the cursor is still returned, so callers
				// should check getCount before reading columns.
				cursor.moveToFirst();
			}
			return cursor;
		}
		return null;
	}

	public Cursor queryBy(String tableName, String condition) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		// condition is appended verbatim: tableName "user" and condition "id = 3" give "select *
		// from user where id = 3"; an empty condition leaves the statement ending in "where ".
		String sql = "select * from " + tableName + " where " + condition;
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}
		return null;
	}

	public Cursor queryAll(String tableName) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		if (db.isOpen()) {
			// All-null arguments select every column of every row with no ordering.
			Cursor cursor = db.query(tableName, null, null, null, null, null,
					null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}
		return null;
	}

	public void dropTable(String tableName) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		// "if exists" turns dropping a missing table into a no-op instead of an SQL error.
		String sql = "drop table if exists " + tableName;
		db.execSQL(sql);
	}

	public void deleteAll(String tableName) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		// Passes a null where clause to delete every row; the returned row count is discarded.
		this.deleteData(tableName, null, null);
	}

	public void closeDB() {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		// Closes the database first, then the helper.
		if (db.isOpen()) {
			db.close();
		}
		if (mHelper != null) {
			mHelper.close();
		}
		// After this the next getInstance call returns a new object whose init flag is false, so
		// init has to be called again.
		if (instance != null) {
			instance = null;
		}
	}

	// 获取数据库中某个表中的数量
	public int getCountBy(String tableName, String condition) {
		if (!isInit()) {
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException(
					LanguageUtils
							.getInstanse()
							.getLanguageString("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!",
									"DataBaseManager uninitialized, please start with Application invokes the DataBaseManager.getInstance().init()!"));
		}
		// With tableName "user" and condition "age > 18" this builds "select count(*)  from user
		// where age > 18", which yields one row with one column.
		String sql = "select count(*)  from " + tableName + " where "
				+ condition;
		int count = 0;
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			// Reads the count from column 0 of that single row, then closes the cursor because it
			// is not handed back to the caller.
			count = cursor.getInt(0);
			cursor.close();
		}
		return count;
	}
}
