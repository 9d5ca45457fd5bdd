package com.tormerix.define;

import android.os.Environment;

/**
 * 常量定义类
 * 
 */
public class ConstParam {
	/** 电子签名logo图片名 */
	public final static String BILL_LOGO_PATH = "/data/data/com.android.cuppos_aidl/sign/logo.bmp";
	/** 电子签名二维码图片名 */
	public final static String BILL_BARCODE_PATH = "/data/data/com.android.cuppos_aidl/sign/sign/kuaiqian.bmp";
	/** 电子签名二维码图片路径 */
	public final static String BILL_Path = Environment.getExternalStorageDirectory().getPath() + "/com.android.cuppos_aidl/sign/sign/";
	/** SD卡根目录路径 */
	public final static String SD_Path = Environment.getExternalStorageDirectory().getPath() + "/";
	/** 字库文件路径 */
	public final static String SYSTEM_FONTS_Path = "/system/fonts/";
	/** SD卡字库文件路径 */
	public final static String ASSERT_FONTS_Path = SD_Path + "fonts/";
	
	//回退金额
	public static String CashCollectionReturnAmt = "";
	/** 未定义功能类型 */
	public static int BUSI_NOTDEF = 0x00;
    /** 请插入磁条 */
	public static int BUSI_MAG    = 0x01;
    /** 请插入IC卡 */
	public static int BUSI_ICC    = 0x02;
    /** 请刷卡或插入IC卡 */
	public static int BUSI_PICC   = 0x04;
    /** 电子现金 */
	public static int BUSI_EC     = 0x08;
    /** QPBOC SPBOC */
	public static int BUSI_QPBOC  = 0x10;
    /** 手机刷卡 */
	public static int BUSI_MOBILECARD  = 0x20;
    /** 其他交易 */
	public static int BUSI_OTHER  = 0x40;
    
    /** intent 意图使用的键值 */
	public final static String VIEWINDEX ="viewIndex";
	/** qpboc交易时界面等待状态 */
	public final static int VT_QPBOC_WATING = 110;
	
	/** 主界面状态存储文件 */
	public static final String MAIN_VIEW_STATIUS_FILENAME = "/data/data/com.android.cuppos_aidl/status.dat";
	/** 冲正请求报文存储文件 */
	public static final String REVERSE_SAVE_FILENAME = "/data/data/com.android.cuppos_aidl/reverse.dat";
	/** 查询请求报文存储文件 */
	public static final String QUERY_SAVE_FILENAME = "/data/data/com.android.cuppos_aidl/query.dat";
	/** 离线交易请求报文存储文件 */
	public static final String OFFLINE_BUSINESS_FILENAME = "/data/data/com.android.cuppos_aidl/offline.dat";
	/** 磁条卡离线交易请求报文存储文件 */
	public static final String OFFLINE_MAG_FILENAME = "/data/data/com.android.cuppos_aidl/MAGoffline.dat";
	/** 普通IC卡离线交易请求报文存储文件 */
	public static final String OFFLINE_DC_IC_FILENAME = "/data/data/com.android.cuppos_aidl/DCICGoffline.dat";
	/** 电子现金离线交易请求报文存储文件 */
	public static final String OFFLINE_EP_IC_FILENAME = "/data/data/com.android.cuppos_aidl/EPICGoffline.dat";
	/** IC卡脚本结果存储文件 */
	public static final String IC_SCRIPT_RESULT_FILENAME = "/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat";
	/** IC卡脚本结果存储文件 --失败重发*/
	public static final String FAIL_UPLOAD_FILENAME = "/data/data/com.android.cuppos_aidl/failUploadOffline.dat";
	/** 原交易信息存储文件 */
	public static final String ORGPACKETINFO_FILENAME = "/data/data/com.android.cuppos_aidl/orgTradeInfo.dat";
	/** 中间结果暂时存储文件 */
	public static final String TEMP_FILE_NAME = "/data/data/com.android.cuppos_aidl/tempfile.dat";
	/** BatchSendFinish交易标志存储文件 */
	public static final String BATCHSEND_FINISH_FILE_NAME = "/data/data/com.android.cuppos_aidl/BatchSendFinishfile.dat";
	/** 后台联机电子签名上送请求报文存储文件 */
	public static final String ONLINE_ELERECEIPTFILENAME = "/data/data/com.android.cuppos_aidl/onlineEleReceipt.dat";
	/** 后台离线电子签名上送请求报文存储文件 */
	public static final String OFFLINE_ELERECEIPTFILENAME = "/data/data/com.android.cuppos_aidl/offlineEleReceipt.dat";
	/** 双签名路径文件 */
	public static final String BILEVELSIGN_PATH_STRING = "/data/data/com.android.cuppos_aidl/sign/bilevelSign/";
	/**
	 * 获取完整流程中的处理标志PBOC等,目前只有返回连接状态
	 */
	public static final int PBOC_FULL = 0;
	/**
	 * 获取简化流程的相关标志,目前只有更新主界面状态中的连接状态
	 */
	public static final int PBOC_SIMPLE = 1;
	
    // ZXING
	/* 特殊界面加载效果 */
	public static final int lyheader = 0;
	/**
	 * The scan and screen codes from lyheader (0) to return_scan_result (11) run on without gaps,
	 * so a new code takes 12. Values 0 and 1 repeat PBOC_FULL and PBOC_SIMPLE, and BUSI_NOTDEF is
	 * also 0, so a bare int cannot show which set it came from. The BUSI_* values are distinct
	 * single bits and can be ORed together. They are not final, so code anywhere can reassign them
	 * at runtime.
	 */
	public static final int ibBack = 1;// 界面返回
    /** The auto_focus. */
    public static final int auto_focus = 2;//自动对焦
     /** The decode. */
     public static final int decode = 3;
     /** The decode_failed. */
     public static final int decode_failed = 4;
     /** The decode_succeeded. */
     public static final int decode_succeeded = 5;
     /** The encode_failed. */
     public static final int encode_failed = 6;
     /** The encode_succeeded. */
     public static final int encode_succeeded = 7;
     /** The launch_product_query. */
     public static final int launch_product_query = 8;
     /** The quit. */
     public static final int quit = 9;
     /** The restart_preview. */
     public static final int restart_preview = 10;
     /** The return_scan_result. */
     public static final int return_scan_result = 11;
}
