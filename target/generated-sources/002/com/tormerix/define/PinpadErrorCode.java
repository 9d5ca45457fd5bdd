package com.tormerix.define;

public class PinpadErrorCode {
	public static final int ERROR_NONE = 0; //没有任何错误
	public static final int ERROR_ERROR = 1; //未定义的错误
	/**
	 * 27 sits below ERROR_BASE, outside the based range.
	 */
	public static final int ERROR_ABOLISH = 27;
	/**
	 * Most codes are ERROR_BASE + n, e.g. ERROR_TIME_OUT is 32 + 3 = 35. Offsets 8, 21, 23 to 29
	 * and 33 to 39 are skipped, so the codes are not contiguous.
	 */
	public static final int ERROR_BASE = 32; //基本错误类型
	public static final int ERROR_NO_SUCH_PINPAD = (ERROR_BASE + 0); //没有密码键盘
	public static final int ERROR_INVALID_ARGUMENT = (ERROR_BASE + 1); //无效的参数
	public static final int ERROR_NO_ENOUGH_SPACE = (ERROR_BASE + 2); //没有足够的空间
	public static final int ERROR_TIME_OUT = (ERROR_BASE + 3); //超时
	public static final int ERROR_COMM_ERR = (ERROR_BASE + 4); //通信错误
	public static final int ERROR_UNSUPPORTED_FUNC = (ERROR_BASE + 5); //不支持的功能
	public static final int ERROR_BUSY = (ERROR_BASE + 6); //密码键盘忙
	public static final int ERROR_NO_SUCH_KEY = (ERROR_BASE + 7); //指定的密钥无效
	public static final int ERROR_FAIL_TO_AUTH = (ERROR_BASE + 9); //密码认证失败
	public static final int ERROR_CANCELLED_BY_USER = (ERROR_BASE + 10); //请求被用户取消
	public static final int ERROR_NO_PIN_ENTERED = (ERROR_BASE + 11); //没有输入密码
	public static final int ERROR_DUKPT_COUNTER_OVERFLOW = (ERROR_BASE + 12); //DUKPT个数溢出
	public static final int ERROR_REOPEN_PINPAD = (ERROR_BASE + 13); //需要重新打开密码键盘
	public static final int ERROR_BAD_STATUS = (ERROR_BASE + 14); //bad status
	public static final int ERROR_BAD_KEY_USAGE = (ERROR_BASE + 15); //错误的密码使用
	public static final int ERROR_BAD_MODE_OF_KEY_USE = (ERROR_BASE + 16); //错误的密码模块使用
	public static final int ERROR_INVALID_KEY_HANDLE = (ERROR_BASE + 17); //无效的密钥操作
	public static final int ERROR_NO_SUCH_KAP = (ERROR_BASE + 18); //没有这样的KAP
	public static final int ERROR_KAP_ALREADY_EXIST = (ERROR_BASE + 19); //KAP已经存在
	public static final int ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH = (ERROR_BASE + 20); //密钥和使用模块不匹配
	public static final int ERROR_REFER_TO_KEY_OUTSIDE_KAP = (ERROR_BASE + 22); //关联到KAP之外的密码索引
	public static final int ERROR_PERMISSION_DENY = (ERROR_BASE + 30); //操作密码键盘被拒绝
	public static final int ERROR_ACCESSING_KAP_DENY = (ERROR_BASE + 31); //访问KAP被拒绝
	public static final int ERROR_WRONG_KAP_MODE = (ERROR_BASE + 32); //错误的KAP模块使用
	public static final int ERROR_PIN_ENTRY_TOO_FREQUENTLY = (ERROR_BASE + 40); //键入密码太频繁
	public static final int ERROR_DUKPT_NOT_INITED = (ERROR_BASE + 41); //DUKPT没有初始化
	public static final int ERROR_INCOMPATIBLE_KEY_SYSTEM = (ERROR_BASE + 42); //不兼容的密码系统
	public static final int ERROR_ENC_KEY_FMT_TOO_SIMPLE = (ERROR_BASE + 43); //加密密码格式过于简单
	public static final int ERROR_SAME_KEY_VALUE_DETECTED = (ERROR_BASE + 44); //检测到相同的密码
	public static final int ERROR_KEYBUNDLE_ERR = (ERROR_BASE + 45); //密码集群错误

	public static final int ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY = (ERROR_BASE + 46); // 加密磁道过于频繁
	/**
	 * The extended codes sit at 0xFF01 to 0xFF03 (65281 to 65283), far above the ERROR_BASE range.
	 */
	public static final int EXTEND_ERR_INPUT_TIMEOUT = 0xFF01; //未键入密码
	public static final int EXTEND_ERR_INPUT_COMM_ERR = 0xFF02; //密码键盘前通信异常
	public static final int EXTEND_ERR_INPUT_UNKNOWN = 0xFF03; //按键失败
	/*
	 * 各类密钥的索引偏移
	 */
	public static final int KEYOFFSET_MAINKEY = 0x0001; //主密钥偏移
	/**
	 * 0x64 is 100 and 0x6C is 108, so PIN keys get 8 indices before MAC keys begin. MAC keys
	 * likewise get 8 before track keys start at 0x74 (116).
	 */
	public static final int KEYOFFSET_PINKEY = 0x064; //PIN密钥偏移
	public static final int KEYOFFSET_MACKEY = 0x06C; //MAC密钥偏移
	public static final int KEYOFFSET_TDKEY = 0x0074; //磁道密钥偏移
}
