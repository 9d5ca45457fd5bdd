/*
 * Reads the database layout from assets/database.xml. It also remembers, in the private
 * SharedPreferences file tables_info, which table names the last created or upgraded schema had.
 * The names are stored as a count under tables_num plus one string per index under tables_0,
 * tables_1 and so on. getoldTables reads them back in that order for DataBaseHelper to compare
 * against a new layout.
 */
package com.tormerix.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.language.LanguageUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DataBaseConfig {
	private static final String TAG = "DataBaseConfig";
	private SharedPreferences tables;
	private Context context;
	private SharedPreferences.Editor editor;
	private static final String TABLENUM = "tables_num";
	private static final String TABLEINDEX = "tables_";
	
	public DataBaseConfig(Context context){
		this.context = context;
		tables = context.getSharedPreferences("tables_info", Context.MODE_PRIVATE);
		editor = tables.edit();
	}
	
	public List<String> getoldTables(){
		List<String> mList = new ArrayList<String>();
		int i = tables.getInt(TABLENUM, 0);
		for(int j = 0; j<i;j++){
			// An index with no stored string yields "unknow". With no count stored, the list is
			// empty.
			mList.add(tables.getString(TABLEINDEX+j, "unknow"));
		}
		return mList;
	}
	

	
	public void backTables(List<TableConfig> tableconfigs){
		Log.d(TAG, "保存老数据库结构");
		// A null or empty list writes nothing, so the previously stored names stay. A shorter list
		// lowers the count, so extra tables_N entries left from before are never read.
		if(tableconfigs!=null && tableconfigs.size()>0){
			Log.d(TAG, "保存老数据库结构");
			editor.putInt(TABLENUM, tableconfigs.size());
			for(int i = 0; i<tableconfigs.size(); i++){
				editor.putString(TABLEINDEX+i, tableconfigs.get(i).getTableName());
			}
		}
		editor.commit();
	}
	
	public DataBaseParams readDatabaseTable() {
		Log.d(TAG, "readDatabaseTable");
		DataBaseParams dataBaseParams = new DataBaseParams();
		try {
			InputStream inputStream = context.getResources().getAssets()
					.open("database.xml");

			TableHandler mTableHandler = new TableHandler();
			SAXParserFactory mSaxParserFactory = SAXParserFactory
					.newInstance();
			SAXParser parser = mSaxParserFactory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(mTableHandler);
			// Parsing runs through TableHandler, whose collected name, version, default table and
			// table list are copied into the result. Any exception, including a missing asset,
			// becomes a BwDatabaseException.
			reader.parse(new InputSource(new InputStreamReader(inputStream, "UTF-8")));
			dataBaseParams.setDatabase_name(mTableHandler.getDatabaseName());
			dataBaseParams.setVersion(mTableHandler.getVersion());
			dataBaseParams.setDefault_table(mTableHandler.getDefaultTable());
			dataBaseParams.setmTableList(mTableHandler.getTables());
			inputStream.close();
			return dataBaseParams;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BwDatabaseException(LanguageUtils.getInstanse().getLanguageString("读取数据库tables出错", "Error reading database tables"));
		}
	}
}
