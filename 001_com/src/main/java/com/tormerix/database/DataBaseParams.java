/*
 * Bean with one setter per database setting, filled field by field and read back through the
 * getters. The table list is stored by reference, not copied, so later changes to that list show
 * through.
 */
package com.tormerix.database;

import java.util.List;

/**
 * 数据库配置参数（由 database.xml 读取）
 * 
 */
public class DataBaseParams {
	private String database_name;					//数据库文件名
	/**
	 * Stays 0 until setVersion is called.
	 */
	private int version;							//数据库版本
	private String default_table;					//默认表
	private List<TableConfig> mTableList;			//数据库表结构

	public String getDatabase_name() {
		return database_name;
	}

	public void setDatabase_name(String database_name) {
		this.database_name = database_name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setDefault_table(String default_table) {
		this.default_table = default_table;
	}

	public List<TableConfig> getmTableList() {
		return mTableList;
	}

	public void setmTableList(List<TableConfig> mTableList) {
		this.mTableList = mTableList;
	}
}
