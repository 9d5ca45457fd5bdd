/*
 * One shared Commu, made on the first call to getInstence, carries the framing listener. Only its
 * creation is synchronized; the listener field is a plain read and write.
 */
package com.tormerix.commu;

/**
 * 通讯管理
 * 
 * Holds the optional data-process listener that replaces the built-in 2-byte length framing of
 * SSLSocketConnection. With none set (null), the built-in framing is used.
 */
public class Commu {
	private static Commu instance = null;
	private DataProcessListener dataProcessListener = null;

	/**
	 * Synchronized so that two first callers cannot create two instances.
	 */
	public static synchronized Commu getInstence() {
		if (instance == null) {
			instance = new Commu();
		}
		return instance;
	}

	public DataProcessListener getDataProcessListener() {
		return dataProcessListener;
	}

	/**
	 * 设置自定义报文处理监听（null 恢复为两字节长度头）
	 */
	public void setDataProcessListener(DataProcessListener listener) {
		this.dataProcessListener = listener;
	}

	/**
	 * 自定义报文处理
	 */
	public interface DataProcessListener {
		/**
		 * 处理需要发送的数据
		 * @param data 上层数据
		 * @return 实际发送的全部数据（含报文头）
		 */
		public byte[] DoSendLength(byte[] data);

		/**
		 * @return 先接收的报文头长度（小于等于0表示无报文头）
		 */
		public int getRecvDataLength();

		/**
		 * 计算真实数据长度
		 * @param head 收到的报文头（无报文头时为null）
		 * @return 报文体长度
		 */
		public int getRecvDataRealLength(byte[] head);

		/**
		 * 接收数据预处理
		 * @param data 收到的报文体（报文体长度小于等于0时为报文头或null）
		 * @return 接收结果
		 */
		public byte[] doPreRecvData(byte[] data);
	}
}
