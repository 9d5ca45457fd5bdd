package com.tormerix.commu.exception;

public class WebServiceException extends Exception{

	private static final long serialVersionUID = -1112453318568424595L;
	
	/**
	 * Codes saying which required web service setting was empty.
	 */
	public static final int NAMESPACE_NULL = 0;			//NameSpace为空
    public static final int METHODNAME_NULL = 1;			//方法名为空
    public static final int ENDPOINT_NULL = 2;			//EndPoint为空
    public static final int SOAPACTION_NULL = 3;			//SOAP Action为空

	/**
	 * Both constructors overwrite this, so the NAMESPACE_NULL default is never seen by callers.
	 */
	private int errorCode = NAMESPACE_NULL;
	
    public WebServiceException(int errorCode) {  
       super();  
       this.errorCode = errorCode;
    }  
      
    public WebServiceException(int errorCode, String detialMessage) {  
       super(detialMessage);  
       this.errorCode = errorCode;
    }  
    
    public int getErrorCode() {  
       return errorCode;
    }  
}
