/*
 * Integer mode codes for 15693 vicinity-card operations: inventory, quiet, block read and write,
 * locking, select, reset, AFI and DSFID handling, and security status, each described by its own
 * comment.
 */
package com.tormerix.define;

/**
 * Plain constants with no behaviour. The values run from 0x01 to 0x10, but 0x0E has no constant,
 * so code mapping them to a table or switch must not assume a gapless range.
 */
public class Card15693Modes {

    /**
     * 寻卡模式
     */
    public static final int Inventory = 0x01;
    /**
     * 进入静默状态
     */
    public static final int Quiet = 0x02;
    /**
     * 读取一块数据
     */
    public static final int Read_Single_block = 0x03;
    /**
     * 写入一块数据
     */
    public static final int Write_single_block = 0x04;
    /**
     * 锁定一个数据块不可写
     */
    public static final int Lock_block = 0x05;
    /**
     * 一次读多块数据
     */
    public static final int Read_multiple_block = 0x06;
    /**
     * 一次写多块数据
     */
    public static final int Write_multiple_block = 0x07;
    /**
     * 选择读卡器通信距离内的一张指定卡
     */
    public static final int Select = 0x08;
    /**
     * 使卡复位到Ready状态
     */
    public static final int Reset_to_ready = 0x09;
    /**
     * 向卡写入AFI（卡应用族标识）
     */
    public static final int Write_AFI = 0x0A;
    /**
     * 锁定AFI不可写
     */
    public static final int Lock_AFI = 0x0B;
    /**
     * 给卡设置DSFID
     */
    public static final int Write_DSFID = 0x0C;
    /**
     * 锁定DSFID设置
     */
    public static final int Lock_DSFID = 0x0D;
    /**
     * 取卡系统信息
     */
    public static final int Get_system_information = 0x0F;
    /**
     * 读取多块安全状态
     */
    public static final int Get_multiple_block_security = 0x10;
}
