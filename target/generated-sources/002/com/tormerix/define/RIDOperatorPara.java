package com.tormerix.define;

/**
 * RID操作参数类
 *
 */
public class RIDOperatorPara {
	//RID操作偏移值
		private static final int RID_OPERATE_OFFSET = 0x00000200;
		
		/** 添加RID */
		public static final int ADD = RID_OPERATE_OFFSET + 1;	
		/** 删除RID */
		public static final int REMOVE = RID_OPERATE_OFFSET + 2;
		/** 删除所有RID */
		public static final int REMOVE_ALL = RID_OPERATE_OFFSET + 3;
}
