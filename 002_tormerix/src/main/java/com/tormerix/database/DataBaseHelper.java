/*
 * Builds and migrates the SQLite schema described by DataBaseParams. SQLiteOpenHelper calls
 * onCreate for a new database and onUpgrade when the stored version is below the version in
 * params. Both hand table definitions to createTable and end by saving the current table names
 * through DataBaseConfig. onUpgrade reads those names back to tell kept, added and removed tables
 * apart, and migrates each kept table by renaming it, recreating it and copying the matching
 * columns.
 */
package com.tormerix.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tormerix.database.exception.BwDatabaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: DataBaseHelper.java
 **/

public class DataBaseHelper extends SQLiteOpenHelper {
	
	private DataBaseParams params = null;
	private DataBaseConfig config = null;
	
	private List<TableConfig> tableconfig = null;

	private static final String TAG = "DataBaseHelper";
	
	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		Log.e(TAG, "实例化数据库:name = "+name+" version = " + version);
	}
	
	/**
	 * The callbacks read params, config and tableconfig, so the database must be opened through
	 * this constructor.
	 */
	public DataBaseHelper(Context context, DataBaseParams params, DataBaseConfig config) {
		this(context, params.getDatabase_name(), null, params.getVersion());
		this.params = params;
		this.config = config;
		tableconfig = params.getmTableList();
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws BwDatabaseException {
		Log.d(TAG, "onCreate");
		if (params.getmTableList() != null) {
			for (TableConfig table : params.getmTableList()) {
				Log.d(TAG, "createTable....");
				createTable(db, table);
			}
			// Saving the names gives the next onUpgrade its baseline. Without them every table
			// would count as new, and none would be migrated.
			config.backTables(tableconfig);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	                                    throws BwDatabaseException {
		Log.d(TAG, "onUpgrade");
		Log.d(TAG, "old version = " + oldVersion + " new version = " + newVersion);
		
		List<TableConfig> needUpdateTables = new ArrayList<TableConfig>();
		List<String> oldTableList = config.getoldTables();
		List<String> newTableList = new ArrayList<String>();
		for (int i = 0; i < tableconfig.size(); i++) {
			newTableList.add(tableconfig.get(i).getTableName());
		}
		Log.d(TAG, "比对新老数据库结构...");
		// Old names found in the new list are queued for migration with their new definition, and
		// the rest are dropped. Example: old a, b and new b, c queue b and drop a, and the next
		// loop creates c.
		if (oldTableList.size() != 0) {
			for (int i = 0; i < oldTableList.size(); i++) {
				Log.d(TAG, "老数据库名称 = " + oldTableList.get(i));
				if (newTableList.contains(oldTableList.get(i))) {
					
					needUpdateTables.add(tableconfig.get(newTableList.indexOf(oldTableList.get(i))));
					
				} else {
					
					Log.d(TAG, "新数据库不包含此老数据库，删除");
					dropTable(db, oldTableList.get(i));
					
				}
			}
		}
		for (TableConfig table : tableconfig) {
			Log.d(TAG, "新数据库名称 = " + table.getTableName());
			if (!oldTableList.contains(table.getTableName())) {
				Log.d(TAG, "老数据库不包含此新数据库，创建");
				createTable(db, table);
			}
		}
		// 对不同的表进行数据库升级，采用表的迁移方式
		for(TableConfig tableEntity : needUpdateTables) {
	     // 开启事物
	     db.beginTransaction();
	     // For each table: read the old columns, rename the table to name_temp so that
	     // createTable's if-not-exists really builds the new layout, copy the rows, then drop the
	     // copy.
	     String table = tableEntity.getTableName();
	     // 查询出数据中所有的数据
	     String sql = "select * from " + table;
	     // 数据库查询返回Cursor
	     Cursor cursor = db.rawQuery(sql, null);
		 //得到当前表的所有字段名称
	     List<String> oldDbFiled = new ArrayList<String>();
	     // Column names come from the cursor's metadata, so they are known even when the table has
	     // no rows.
	     for (String columnName : cursor.getColumnNames()) {
	    	 oldDbFiled.add(columnName);
	     }
	     cursor.close();
	     
	     // 将表名改为临时表
	     String alertSql = "alter table " + table + " rename to " + table + "_temp";
	     // 执行改表名操作
	     db.execSQL(alertSql);
	     // 创建新表
	     createTable(db, tableEntity);
	     // 得到当前表的所有字段名称
	     List<String> newDbFiled = tableEntity.getColumsName();
	     
	     String cols = "";
	     // 定义一个计数器
	     int colsAddCount = 0;
	     StringBuilder builder = new StringBuilder();
	     // 将查询语句放入StringBuilder中
	     builder.append("insert into ").append(table).append(" select ");
	     // Copies, in the new table's column order, the columns that also exist in the old table,
	     // and gives each new column '' in its own place. Example: new id, c, a and old id, a, b
	     // give "insert into t select id, '', a from t_temp".
	     for (String field : newDbFiled) {
	      if (oldDbFiled.contains(field)) {
	       // 将新表字段添加到cols
	       cols = field + ", ";
	       builder.append(cols);
	       colsAddCount++;
	      } else {
	       builder.append("'', ");
	      }
	     }
	     //处理拼接后的语句，removeEnd
	     String insertSql = builder.toString();
	     // Cuts the trailing ", " left by the last entry, so "insert into t select a, b, " becomes
	     // "insert into t select a, b".
	     insertSql = insertSql.substring(0, insertSql.length() - 2);
	     insertSql = insertSql + " from " + table + "_temp";
	     Log.d(TAG, "数据库迁移 sql = " + insertSql);
	     // 执行表数据迁移
	     db.execSQL(insertSql);
	     // 删除临时表
	     dropTable(db, table + "_temp");
	     
	     // Marking success before endTransaction commits this table's rename, copy and drop
	     // together.
	     db.setTransactionSuccessful();
	     db.endTransaction();
		}
		// Records the new names so that the next upgrade compares against this schema.
		config.backTables(tableconfig);
	}

	@Override  
	public void onOpen(SQLiteDatabase db) {  
	   Log.d(TAG, "onOpen");
	   super.onOpen(db);  
	}  
	
	/**
	 * 创建数据表
	 * @param db
	 * @param table
	 */
	private void createTable(SQLiteDatabase db, TableConfig table) throws BwDatabaseException {
		Log.d(TAG, "createTable");
		StringBuilder sql = new StringBuilder("create table if not exists ");  

		String tableName = table.getTableName();
		Log.d(TAG, "tableName = " + tableName);
		String primaryKey = table.getTablePrimaryKey();
		Log.d(TAG, "primaryKey = " + primaryKey);
		List<TableConfig.FieldDetail> fileds = table.getTableFileds();
		
		sql.append(tableName);    
		sql.append("(");    
		// The first field always becomes an integer autoincrement primary key, whatever the
		// primaryKey attribute holds, and the last field closes the list. Example: fields id,
		// name, age give "create table if not exists t(id integer primary key autoincrement,name
		// TEXT,age TEXT)".
		for (int i = 0; i < fileds.size(); i++) {
			if (i == 0) {
				sql.append(fileds.get(i).name + " integer primary key autoincrement,");
			} else if (i == (fileds.size() - 1)){
				sql.append(fileds.get(i).name + " TEXT)");
			} else {
				sql.append(fileds.get(i).name + " TEXT,");
			}
		}
		
		Log.d(TAG, sql.toString()+"");
		db.execSQL(sql.toString());  
	}
	
	
	/**
	 * 删除数据表
	 * @param db
	 * @param table
	 */
	public void dropTable(SQLiteDatabase db, String table) throws BwDatabaseException {
		// "if exists" makes dropping an absent table a no-op rather than an SQL error.
		String deleteSql = "drop table if exists " + table;
		db.execSQL(deleteSql);
	}

}
