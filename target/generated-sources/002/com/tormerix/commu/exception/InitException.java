package com.tormerix.commu.exception;

/**
 * @Title: InitException.java
 **/

public class InitException extends Exception{

	private static final long serialVersionUID = -1112453318568424595L;
	
	/**
	 * Same values as the first three ErrorCode constants; keep them in step.
	 */
	public static final int ASSERTXML_MISS = 0;			//找不到xml配置文件
    public static final int XMLPARAM_MISS = 1;			//XML配置参数不存在
    public static final int PARAMS_ERROR = 2;			//参数异常

	/**
	 * Both constructors overwrite this, so the ASSERTXML_MISS default is never seen by callers.
	 */
	private int errorCode = ASSERTXML_MISS;
	
    public InitException(int errorCode) {  
       super();  
       this.errorCode = errorCode;
    }  
      
    public InitException(int errorCode, String detialMessage) {  
       super(detialMessage);  
       this.errorCode = errorCode;
    }  
    
    public int getErrorCode() {  
       return errorCode;
    }  
}
