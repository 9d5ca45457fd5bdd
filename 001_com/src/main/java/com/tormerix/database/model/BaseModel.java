package com.tormerix.database.model;

/**
 * 数据表记录的基类，应用的记录模型继承此类
 * 
 */
public class BaseModel {
}
