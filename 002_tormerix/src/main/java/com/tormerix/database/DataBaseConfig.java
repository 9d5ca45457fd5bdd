/*
 * Reads the schema definition from the database.xml asset and keeps the table names of the last
 * schema setup in private SharedPreferences. The names are stored as a count under tables_num plus
 * one entry per index under tables_0, tables_1 and so on. backTables writes them and getoldTables
 * reads them back, so an upgrade can compare old tables against new ones.
 */
package com.tormerix.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormerix.database.exception.BwDatabaseException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DataBaseConfig {
	
	private SharedPreferences tables;
	private SharedPreferences.Editor editor;
	
	private Context context;
	
	private static final String TAG = "DataBaseConfig";
	
	private static final String TABLENUM = "tables_num";
	private static final String TABLEINDEX = "tables_";
	
	public DataBaseConfig (Context context) {
		this.context = context;
		tables = context.getSharedPreferences("tables_info", Context.MODE_PRIVATE);
		editor = tables.edit();
	}
	
	/**
	 * Reads as many indexed names as the stored count says. With no count stored it returns an
	 * empty list, and a missing index yields "unknow".
	 */
	public List<String> getoldTables() throws BwDatabaseException {
		int num = 0;
		List<String> oldtables = new ArrayList<String>();
		num = tables.getInt(TABLENUM, 0);
		for (int i = 0; i< num; i++) {
			oldtables.add(tables.getString(TABLEINDEX+i, "unknow"));
		}
		return oldtables;
	}
	
	public void backTables(List<TableConfig> tableconfig) throws BwDatabaseException {
		Log.d(TAG, "保存老数据库结构");
		// A null or empty list leaves earlier entries untouched. A shorter list leaves
		// higher-index keys behind, but the new count keeps getoldTables from reading them.
		if (tableconfig != null && tableconfig.size() > 0) {
			Log.d(TAG, "保存老数据库结构");
			editor.putInt(TABLENUM, tableconfig.size());
			for (int i = 0; i< tableconfig.size(); i++) {
				editor.putString(TABLEINDEX+i, tableconfig.get(i).getTableName());
			}
		}
		editor.commit();
	}
	
	/**
	 * 从assets中读取xml文件
	 */
	public DataBaseParams readDatabaseTable() throws BwDatabaseException {
		Log.d(TAG, "readDatabaseTable");
    	InputStream in = null;
    	DataBaseParams params = new DataBaseParams();
		try {
			in = context.getResources().getAssets().open("database.xml");
			TableHandler handler = new TableHandler();
			  
	        //得到SAX解析工厂   
			SAXParserFactory spf = javax.xml.parsers.SAXParserFactory.newInstance();   
	   
			//生成SAX解析对象   
			SAXParser sp = spf.newSAXParser();   
	   
			//创建一个读取对象   
			XMLReader reader = sp.getXMLReader();   
	   
			//设置事件处理器   
			reader.setContentHandler(handler);   
	   
			//开始分析   
			reader.parse(new InputSource(new InputStreamReader(in, "UTF-8")));   
			
			// Values are copied only after a complete parse. Any failure, including a missing
			// asset or a bad version number, surfaces as BwDatabaseException.
			params.setDatabase_name(handler.getDatabaseName());
			params.setVersion(handler.getVersion());
			params.setDefault_table(handler.getDefaultTable());
			params.setmTableList(handler.getTables());
			
		    in.close();
		    
		} catch (Exception e ) {
			e.printStackTrace();
			throw new BwDatabaseException("读取数据库tables出错");
		}
		return params;
	}

}
