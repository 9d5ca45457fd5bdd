package com.tormerix.database.dao;

import java.util.List;

/**
 * 单表数据访问接口
 * 
 * @param <T> 记录模型
 */
public interface BaseDao<T> {

	/**
	 * 按主键删除记录
	 */
	public void deleteBy(String key);

	/**
	 * 查询全部记录
	 */
	public List<T> queryAll();

	/**
	 * 按主键查询记录
	 */
	public T queryBy(String key);

	/**
	 * 插入记录
	 */
	public void insert(T data);

	/**
	 * 按主键修改记录
	 */
	public void modifyBy(String key, T data);

	/**
	 * 删除全部记录
	 */
	public void deleteAll();
}
