/*
 * Creates and upgrades the SQLite database described by a DataBaseParams, using DataBaseConfig's
 * stored table names as the record of the previous schema. SQLiteOpenHelper calls onCreate for a
 * new database and onUpgrade when the version in params is higher than the stored one. Both end by
 * saving the current table names so the next upgrade can compare against them. On upgrade, tables
 * only in the old list are dropped and tables only in the new list are created. Tables in both
 * lists are rebuilt, with their data copied column by column.
 */
package com.tormerix.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper{
	private static final String TAG = "DataBaseHelper";
	private DataBaseParams params = null;
	private DataBaseConfig config = null;
	private List<TableConfig> tableconfig = null;

	/**
	 * This constructor leaves params, config and tableconfig null, so onCreate and onUpgrade need
	 * an instance built through the three-argument constructor.
	 */
	public DataBaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		Log.e(TAG, "实例化数据库:"+"name = "+name+" version = "+version);
	}
	
	public DataBaseHelper(Context context, DataBaseParams params,
			DataBaseConfig config) {
		this(context,params.getDatabase_name(), null,
				params.getVersion());
		this.params = params;
		this.config = config;
		tableconfig = params.getmTableList();
	}
	
	/**
	 * 当数据库第一次创建时才会调实现
	 * 
	 * @param db
	 *            用于检索和管理数据的API
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		if (params.getmTableList() != null) {
			for (TableConfig t : params.getmTableList()) {
				Log.d(TAG, "createTable....");
				createTable(db, t);
			}
		    config.backTables(tableconfig);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG,"onUpgrade");
		Log.d(TAG,"old version = "+oldVersion+" new version = "+newVersion);
		List<TableConfig> tableKeepList = new ArrayList<TableConfig>();//保留的数据库表
		List<String> old = config.getoldTables();//得到旧数据库名称
		List<String> news = new ArrayList<String>();//新数据库名称
		for(int g = 0; g < tableconfig.size(); g++){
			news.add(tableconfig.get(g).getTableName());
		}
		Log.d(TAG, "比对新老数据库结构...");
		// Example: old names [user, log] and new names [user, order] drop log here, keep user for
		// migration, and create order in the next loop.
		if(old.size() != 0){
			for(int i = 0; i< old.size(); i++){ //遍历旧数据库名称
				Log.d(TAG, "老数据库名称 = "+old.get(i));
				if(!news.contains(old.get(i))){ //若新数据库不包含旧数据库
					Log.d(TAG, "新数据库不包含此老数据库，删除");
					dropTable(db,old.get(i));   //删除旧数据库
				}else{
					// indexOf finds the new TableConfig by name, so the kept table is rebuilt with
					// the new column list.
					tableKeepList.add(tableconfig.get(news.indexOf(old.get(i)))); //若新老数据库相同，保留
				}
			}
		}
		for(TableConfig t:tableconfig){
			Log.d(TAG, "新数据库名称 = "+t.getTableName());
			if(!old.contains(t.getTableName())){//若老数据库不包含该新数据库
				Log.d(TAG, "老数据库不包含此新数据库，创建");
				createTable(db, t);//创建该数据库
			}
		}
		
		//保留下的数据要做数据迁移
		for(TableConfig t:tableKeepList){
			db.beginTransaction();
			String tableName = t.getTableName();
			Cursor mCursor =  db.rawQuery("select * from "+tableName, null);
			List<String> oldColums = new ArrayList<String>();
		    for(String name:mCursor.getColumnNames()){
		    	oldColums.add(name);
		    }
		    mCursor.close();
		    // The old table is renamed first so that createTable can build the new layout under
		    // the original name. Otherwise "create table if not exists" would see the existing
		    // table and do nothing.
		    db.execSQL("alter table "+tableName+" rename to "+tableName+"_temp");
		    createTable(db, t);
		    List<String> newColums = t.getColumsName();
			
		    StringBuilder strBuilder = new StringBuilder("insert into "+tableName+" select ");
		    int count = 0;
		    for(String name:newColums){
		    	if(oldColums.contains(name)){
		    		strBuilder.append(name+", ");
		    		count++;
		    	}else{
		    	    // New columns missing from the old table get an empty string. For old columns
		    	    // id, name and new fields id, name, age, the statement becomes: insert into
		    	    // user select id, name, '' from user_temp.
		    	    strBuilder.append("'', ");
		    	}
		    }
		    String tempSql = strBuilder.toString();
		    String sql = tempSql.substring(0, tempSql.length()-2)+" from "+tableName+"_temp";
		    Log.d(TAG, "数据库迁移 sql = "+sql);
		    db.execSQL(sql);
			
		    dropTable(db, tableName+"_temp");
		    db.setTransactionSuccessful();
			db.endTransaction();
		}
		config.backTables(tableconfig);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		Log.d(TAG,"onOpen");
		super.onOpen(db);
	}

	private void createTable(SQLiteDatabase db,TableConfig t) {
		Log.d(TAG,"createTable");
		StringBuilder sb = new StringBuilder("create table if not exists ");
		String tableName = t.getTableName();
		Log.d(TAG,"tableName = "+ tableName);
		String primaryKey = t.getTablePrimaryKey();
		Log.d(TAG,"primaryKey = "+ primaryKey);
		List<TableConfig.FieldDetail> fields = t.getTableFileds();
		sb.append(tableName);
		sb.append("(");
		for (int i = 0; i < fields.size(); i++) {
			if (i == 0) {
				// The first field always becomes the integer autoincrement key and every later
				// field is TEXT. Fields [id, name] produce: create table if not exists user(id
				// integer primary key autoincrement,name TEXT).
				sb.append(fields.get(i).name + " integer primary key autoincrement,");
			} else {
				if (i == (fields.size() - 1)) {
					sb.append(fields.get(i).name + " TEXT)");
				} else {
					sb.append(fields.get(i).name + " TEXT,");
				}
			}
		}
		Log.d(TAG,sb.toString());
		db.execSQL(sb.toString());
	}

	public void dropTable(SQLiteDatabase db,String tableName){
		db.execSQL("drop table if exists "+tableName);
	}
	
}
